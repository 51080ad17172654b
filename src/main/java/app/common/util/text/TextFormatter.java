package app.common.util.text;

public class TextFormatter {
    public static StringBuilder createBuilder(String start) {
        return new StringBuilder(start);
    }
}
