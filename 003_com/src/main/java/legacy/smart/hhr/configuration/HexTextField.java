/*
 * Used by CharsUtil and TableRefHexRange: the text shown
 * for a character code in hex-edited fields. Control characters get their names in angle
 * brackets (<CR>, <LF>, ...), printable ASCII is shown as itself, other codes as <hex>. Museo
 * (text-command) devices write codes as two hex digits, the others as decimal.
 */
package legacy.smart.hhr.configuration;

public class HexTextField
{
   private static final String[] CONTROL = { "NUL", "SOH", "STX", "ETX", "EOT", "ENQ", "ACK", "BEL", "BS", "HT", "LF",
         "VT", "FF", "CR", "SO", "SI", "DLE", "DC1", "DC2", "DC3", "DC4", "NAK", "SYN", "ETB", "CAN", "EM", "SUB", "ESC",
         "FS", "GS", "RS", "US" };

   private static final HexTextField MUSEO = new HexTextField(true);
   private static final HexTextField OTHER = new HexTextField(false);

   private final boolean museo;

   private HexTextField(boolean museo)
   {
      this.museo = museo;
   }

   public static HexTextField get(boolean museo)
   {
      return museo ? MUSEO : OTHER;
   }

   /** Text of one character code (0..255). */
   public String getView(int code)
   {
      code &= 0xFF;
      if (code < CONTROL.length)
         return "<" + CONTROL[code] + ">";
      if (code == 0x7F)
         return "<DEL>";
      if (code < 0x7F)
         return String.valueOf((char) code);
      return "<" + String.format("%02X", code) + ">";
   }

   /** The code written as text (hex for museo, decimal otherwise) with its view. */
   public ViewValue getCode(String value)
   {
      int code = Integer.parseInt(value.trim(), museo ? 16 : 10);
      return new ViewValue(value, getView(code));
   }
}
