/*
 * Declares no fields or methods, so instances carry no state.
 */
package com.alvenix.admin.engine.data;

public class Profile {
}
