/*
 * Capitalizes the first character of a string using title case, returning null, empty or
 * already-capitalized input unchanged; for example "hello" becomes "Hello".
 */
package app.text;

public class Capitalizer {

    public static String capitalize(String text) {
        if (text != null && text.length() != 0) {
            char input = text.charAt(0);
            char result = Character.toTitleCase(input);

            if (input != result) {
                int length = text.length();
                char[] chars = new char[length];
                chars[0] = result;
                text.getChars(1, length, chars, 1);
                text = String.valueOf(chars);
            }
        }

        return text;
    }

}
