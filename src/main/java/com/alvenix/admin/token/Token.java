package com.alvenix.admin.token;

import java.util.List;

public class Token {
    private String drName;
    private String dr_details;
    private List<String> tokenNum;

    public String getDrName() {
        return drName;
    }

    public void setDrName(String drName) {
        this.drName = drName;
    }

    public String getDr_details() {
        return dr_details;
    }

    public void setDr_details(String dr_details) {
        this.dr_details = dr_details;
    }

    public List<String> getTokenNum() {
        return tokenNum;
    }

    public void setTokenNum(List<String> tokenNum) {
        this.tokenNum = tokenNum;
    }
}
