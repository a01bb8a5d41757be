package com.eltavo.freeme.common;

public final class PunctuationSpacer {

    static int count = 0;

    /**
     * Puts a space before each listed mark, e.g. "a,b" becomes "a ,b"; text must not be null.
     */
    public static String addSpaceBeforePunctuation(final String text) {
        return text.replaceAll("。", " 。").replaceAll(",", " ,").replaceAll("\"", " \"")
                .replaceAll("'", " '").replaceAll("，", " ，").replace("“", " “")
                .replaceAll("”", " ”");
    }
}
