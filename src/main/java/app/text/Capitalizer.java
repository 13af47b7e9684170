package app.text;

public class Capitalizer {

    public static String capitalize(String texto) {
        if (texto != null && texto.length() != 0) {
            char input = texto.charAt(0);
            char result = Character.toTitleCase(input);

            // Already title case, null or empty input is returned as the same instance without
            // copying.
            if (input != result) {
                int length = texto.length();
                char[] memComum = new char[length];
                memComum[0] = result;
                texto.getChars(1, length, memComum, 1);
                texto = String.valueOf(memComum);
            }
        }

        return texto;
    }

}
