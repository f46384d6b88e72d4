package com.huawei.thor.guardian.util;

/**
 * A text as a regex matcher reads it. Past the deadline every read throws, so a match that
 * outruns its timeout also ends on the pool thread instead of running on there.
 */
public final class TimedText implements CharSequence {
    private final CharSequence text;

    private final long deadline;

    /**
     * @param text     the text to match
     * @param deadline the {@link System#nanoTime()} after which reads throw
     */
    public TimedText(CharSequence text, long deadline) {
        this.text = text;
        this.deadline = deadline;
    }

    @Override
    public char charAt(int index) {
        if (System.nanoTime() > deadline) {
            throw new IllegalStateException("regex match timed out");
        }
        return text.charAt(index);
    }

    @Override
    public int length() {
        return text.length();
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return new TimedText(text.subSequence(start, end), deadline);
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
