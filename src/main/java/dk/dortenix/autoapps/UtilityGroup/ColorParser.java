/*
 * Turns colour values into packed ARGB ints, with alpha in the top byte followed by red, green and
 * blue. Hex strings start with '#', may contain spaces, and come in four lengths: RGB, RGBA,
 * RRGGBB and RRGGBBAA. The short forms widen each digit to a full byte, and the forms without
 * alpha get 255. The throwing parse reports bad input, while the overload with a default prints
 * the error and returns the default.
 */
package dk.dortenix.autoapps.UtilityGroup;

public class ColorParser
{
    /**
     * Components are expected in 0..255. The shifted values are added without masking, so a larger
     * value spills into the next byte.
     */
    public static int parse(int red, int green, int blue, int alpha)
    {
        int argb = (red << 16) + (green << 8) + blue + (alpha << 24);

        return argb;
    }

    private static int parse3(long hex3, int alpha)
    {
        // Multiplying a digit by 17 repeats it, so 0xa becomes 0xaa (170) and 0xf becomes 255. For
        // example, "#f80" gives red 255, green 136 and blue 0.
        int red = (int)((hex3 &  0x0f00) >> 8) * 17;
        int green = (int)((hex3 &  0x00f0) >> 4) * 17;
        int blue = (int)((hex3 &  0x000f) >> 0) * 17;

        return parse(red, green, blue, alpha);
    }

    private static int parse4(long hex4)
    {
        int red = (int)((hex4 &  0xf000) >> 12) * 17;
        int green = (int)((hex4 &  0x0f00) >> 8) * 17;
        int blue = (int)((hex4 &  0x00f0) >> 4) * 17;
        int alpha = (int)((hex4 &  0x000f) >> 0) * 17;

        return parse(red, green, blue, alpha);
    }
    private static int parse6(long hex6, int alpha)
    {
        int red = (int)((hex6 &  0xff0000) >> 16);
        int green = (int)((hex6 &  0x00ff00) >> 8);
        int blue = (int)((hex6 &  0x0000ff) >> 0);

        return parse(red, green, blue, alpha);
    }

    private static int parse8(long hex8)
    {
        // Alpha sits in the last two digits here, so "#11223344" gives red 0x11, green 0x22, blue
        // 0x33 and alpha 0x44.
        int red = (int)((hex8 &  0xff000000) >> 24);
        int green = (int)((hex8 &  0x00ff0000) >> 16);
        int blue = (int)((hex8 &  0x0000ff00) >> 8);
        int alpha = (int)((hex8 &  0x000000ff) >> 0);

        return parse(red, green, blue, alpha);
    }


    /**
     * Shared exception instances that parse(String) throws for its three kinds of bad input.
     */
    private static final Exception MissingHashMarkAsPrefix = new Exception("Missing hash mark as prefix");
    private static final Exception UnableToScanHexValue = new Exception("Unable to scan hex value");
    private static final Exception MismatchedHexStringLength = new Exception("Mismatched hex string length");
    public static int parse(String rgba) throws Exception
    {
        int returnValue;

        // Spaces are removed wherever they appear, so "# ff 00 00" parses like "#ff0000".
        rgba = rgba.replace(" ", "");
        if (!rgba.startsWith("#"))
            throw MissingHashMarkAsPrefix;

        String hexString = rgba.substring(1);
        long hex;
        if (hexString.length() == 0)
            throw UnableToScanHexValue;

        // Non-hex characters make Long.valueOf throw NumberFormatException, which reaches the
        // caller unchanged.
        hex = Long.valueOf(hexString, 16);
        // The digit count, not the value, picks the form, so "#00f" and "#0000ff" both give opaque
        // blue.
        switch (hexString.length())
        {
            case 3:
                returnValue = parse3(hex, 255);
                break;
            case 4:
                returnValue = parse4(hex);
                break;
            case 6:
                returnValue = parse6(hex, 255);
                break;
            case 8:
                returnValue = parse8(hex);
                break;
            default:
                throw MismatchedHexStringLength;
        }

        return returnValue;
    }

    public static int parse(String rgba, int defaultValue)
    {
        int color;
        try
        {
            color = parse(rgba);
        }
        catch (Exception error)
        {
            // Any failure falls back to the default after its trace is printed. This includes a
            // null string, which throws at replace.
            error.printStackTrace();
            color = defaultValue;
        }
        return color;
    }
}
