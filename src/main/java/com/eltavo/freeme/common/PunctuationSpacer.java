package com.eltavo.freeme.common;

public final class PunctuationSpacer {

    static int count = 0;

    /**
     * Puts a space before each listed mark, e.g. "a,b" becomes "a ,b"; name must not be null.
     */
    public static String addSpacesAroundPunctuation(final String name) {
        return name.replaceAll("。", " 。").replaceAll(",", " ,").replaceAll("\"", " \"")
                .replaceAll("'", " '").replaceAll("，", " ，").replace("“", " “")
                .replaceAll("”", " ”");
    }
}
