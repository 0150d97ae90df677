package unnamed;

public final class ScannedTextDecoder extends AbstractTextDecoder {



    public ScannedTextDecoder(BitArray bits) {
        super(bits);
    }


    @Override
    public String getDecodedText() {
        StringBuilder decodedText = new StringBuilder();
        // Decoding of the bit array starts after its first 5 bits.
        return getGeneralDecoder().decodeAllCodes(decodedText, 5);
    }


}
