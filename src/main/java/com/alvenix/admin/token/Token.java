/*
 * One doctor's row on the token screen: a name, details and a list of token numbers.
 */
package com.alvenix.admin.token;

import java.util.List;

public class Token {
    private String drName;
    private String dr_details;
    private List<String> tokenNum;

    public Token(String drName, String dr_details, List<String> tokenNum) {
        this.drName = drName;
        this.dr_details = dr_details;
        // The list is kept by reference, so adding to getTokenNum() grows this token in place.
        this.tokenNum = tokenNum;
    }

    public String getDrName() {
        return drName;
    }

    public String getDr_details() {
        return dr_details;
    }

    public List<String> getTokenNum() {
        return tokenNum;
    }
}
