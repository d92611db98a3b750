package com.jaltenor.fabric.session.commonArea;

public class CommonTableSyncUtils {

    /**
     * Returns the first run of letters; any non-letter ends it. Null gives null, and no letters
     * gives "". Example: " 12ab3c" gives "ab".
     */
    public static String findFirstWord(String input) {
        if (input == null) {
            return null;
        }
        int i = 0;

        // Find the first character that is a letter
        while (i < input.length() && !Character.isLetter(input.charAt(i))) {
            i++;
        }

        int start = i;

        // Find the end of the word
        while (i < input.length() && Character.isLetter(input.charAt(i))) {
            i++;
        }

        return input.substring(start, i);
    }

}
