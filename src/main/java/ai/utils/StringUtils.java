package ai.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StringUtils {

    private static final String[] PURE_LEVELS = { "[()\\[\\]{}<>]", "\\p{S}", "\\p{P}" };

    /** Drops the brackets of an encoding and joins its words by one space. */
    public static String toPlainText(String encoding) {
        return encoding.replaceAll("[()]", " ").trim().replaceAll("\\s+", " ");
    }

    /** Level 1 drops brackets, 2 also symbols, 3 also punctuation. */
    public static String toPureText(String text, int level) {
        for (int i = 0; i < level && i < PURE_LEVELS.length; ++i) {
            text = text.replaceAll(PURE_LEVELS[i], " ");
        }
        return text.trim().replaceAll("\\s+", " ");
    }

    /** Cuts the text where it changes between Han characters and other letters. */
    public static List<String> splitByLang(String text) {
        return Arrays.asList(text.split("(?<=\\p{IsHan})(?=\\P{IsHan})|(?<=\\P{IsHan})(?=\\p{IsHan})"));
    }

    public static List<String> toShortPhrase(String text) {
        List<String> result = new ArrayList<>();
        for (String phrase : text.split("\\p{P}+")) {
            if (!phrase.trim().isEmpty()) result.add(phrase.trim());
        }
        return result;
    }
}
