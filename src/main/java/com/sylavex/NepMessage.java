package com.sylavex;

/**
 * A message exchanged with the terminal: a run of fields {@code <Name>value</Name>}, in order.
 * A name set more than once is a repeatable field.
 */
public class NepMessage {

    public String content = "";

    public int setField(final String name, final String value) {
        this.content += "<" + name + ">" + value + "</" + name + ">";
        return 1;
    }

    public String getField(final String name) {
        return getRepeatableField(name, 0);
    }

    public String getRepeatableField(final String name, int n) {
        String[] field;
        for (int i = 0; (field = fieldAt(i)) != null; i++) {
            if (field[0].equals(name) && n-- == 0) {
                return field[1];
            }
        }
        return null;
    }

    public String getFieldNameAt(final int i) {
        final String[] field = fieldAt(i);
        return field == null ? null : field[0];
    }

    /**
     * The i-th field as {name, value}, or null when there are fewer fields
     */
    private String[] fieldAt(final int index) {
        int start = 0;
        for (int i = 0; this.content.startsWith("<", start); i++) {
            final int open = this.content.indexOf('>', start);
            final String name = this.content.substring(start + 1, open);
            final int close = this.content.indexOf("</" + name + ">", open);
            if (i == index) {
                return new String[]{name, this.content.substring(open + 1, close)};
            }
            start = close + name.length() + 3;
        }
        return null;
    }
}
