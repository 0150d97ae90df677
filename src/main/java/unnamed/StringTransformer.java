package unnamed;

/**
 * Represents an object that transforms a string.
 */
public interface StringTransformer {

    /**
     * Transforms a string.
     *
     * @param original The original string
     * @return The transformed string
     */
    String transform(String original);
}
