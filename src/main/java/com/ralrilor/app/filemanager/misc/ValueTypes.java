/*
 * Maps a value to an integer code by its runtime type: null gives 0; Long, Integer, Short or Byte
 * give 1; Float or Double give 2; byte[] gives 4; anything else, such as a String, gives 3.
 */
package com.ralrilor.app.filemanager.misc;

public class ValueTypes {
    public static int getTypeCode(Object value) {
        if (value == null) {
            return 0;
        }
        else if (value instanceof byte[]) {
            return 4;
        }
        else if (value instanceof Float || value instanceof Double) {
            return 2;
        }
        else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return 1;
        }
        else {
            return 3;
        }
    }

}
