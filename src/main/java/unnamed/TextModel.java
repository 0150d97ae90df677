package unnamed;

import com.landicorp.android.eptapi.device.Printer;

/**
 * A piece of a text line with the format and alignment it prints in.
 */
public class TextModel {
    public Printer.Format format;
    public Printer.Alignment alignment;
    public String text;

    public TextModel(Printer.Format format, Printer.Alignment alignment, String text) {
        this.format = format;
        this.alignment = alignment;
        this.text = text;
    }

    public Printer.Format getFormat() {
        return format;
    }

    public Printer.Alignment getAlignment() {
        return alignment;
    }

    public String getText() {
        return text;
    }

    /**
     * text is the only field with a setter, so a piece can be reworded while it keeps its format
     * and alignment.
     */
    public void setText(String text) {
        this.text = text;
    }
}
