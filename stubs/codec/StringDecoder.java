// Stand-in for the string decoder of the cross-promotion ad list: it decodes nothing, so the string
// it is given stays as it is.
package codec;

public class StringDecoder {
    public static String decode(String encoded) {
        return encoded;
    }
}
