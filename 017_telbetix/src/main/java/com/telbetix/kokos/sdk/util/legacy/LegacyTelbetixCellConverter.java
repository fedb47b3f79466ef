/*
 * Turns one legacy cell value and its column attributes into a TelbetixDataCell. convert first
 * resolves bracketed column references in the object, I/O, component and extension attributes
 * against the row's reference values. It splits the object into type and parameter and fills one
 * builder with value, decode, shape, editability, style and length data. The type-plus-parameter
 * code then selects a primitive entity, and a per-type helper rewrites the value on the same
 * builder. Later attribute checks override earlier builder settings, so their order matters, and
 * the extension is applied only to the built cell.
 */
package com.telbetix.kokos.sdk.util.legacy;

import com.telbetix.kokos.sdk.model.data.PrimitiveEntity;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.util.FunBuilder;
import com.telbetix.kokos.sdk.util.FunHelper;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts a legacy cell value plus its column attributes (object, I/O code, length, style,
 * function) into a TelbetixDataCell whose value is normalised per primitive entity type.
 */
public class LegacyTelbetixCellConverter {

    private static final Logger LOGGER = LoggerFactory.getLogger(LegacyTelbetixCellConverter.class.getName());

    private static final String yyyy_MM_dd_FORMAT = "yyyy-MM-dd";
    private static final String HH_mm_ss_FORMAT = "HH:mm:ss";
    private static final String HH_mm_FORMAT = "HH:mm";
    /**
     * Input patterns for the D8 date entities; handleDates rewrites every successfully parsed date
     * as yyyy-MM-dd.
     */
    private static final String D8YYMD_FORMAT = "yyyyMMdd";
    private static final String D8YMD_FORMAT = "yyMMdd";
    private static final String D8DMY_FORMAT = "ddMMyy";
    private static final String D8DMYY_FORMAT = "ddMMyyyy";
    /**
     * Input patterns for the I12 and I13 time entities; handleTimes left-pads values with zeros to
     * exactly these lengths before parsing.
     */
    private static final String I12_FORMAT = "HHmmss";
    private static final String I13_FORMAT = "HHmm";

    /**
     * Button payload: three semicolon-separated tokens without spaces, brackets or further
     * semicolons form the icon (group 1), the next field is the title (group 2), and anything
     * after one more semicolon is the function (group 3). For example a;b;c;Save;F(x) gives icon
     * a;b;c, title Save and function F(x); DOTALL lets the function span lines.
     */
    private static final Pattern J4BTN_LEGACY_PROTOCOL_PATTERN = Pattern
            .compile("^([^;()\\s]+;[^;()\\s]+;[^;()\\s]+);([^;]+)(?:;(.*))?$", Pattern.DOTALL);
    /**
     * Colour written as R, G and B followed by a channel value from 0 to 255 with up to three
     * digits, so R255G000B12 matches while R256G0B0 does not.
     */
    private static final Pattern J1COL_PATTERN = Pattern
            .compile("R(0{0,2}[0-9]{1,2}|1[0-9]{2}|2[0-4][0-9]|25[0-5])G(0{0,2}[0-9]{1,2}|1[0-9]{2}|2[0-4][0-9]|25[0-5])B(0{0,2}[0-9]{1,2}|1[0-9]{2}|2[0-4][0-9]|25[0-5])");
    /**
     * Image or icon payload T;P;value with an optional fourth label field; no field may contain a
     * semicolon, and group 5 is null when the label is absent.
     */
    private static final Pattern OBJECT_INTO_K_PATTERN = Pattern.compile("^([^;]*);([^;]*);([^;]*)(;([^;]*))?$");
    /**
     * One bar segment: exactly three digits per colour channel, then a width of one to three
     * digits with an optional comma and two decimals, e.g. R255G000B000;42,50.
     */
    private static final Pattern J4BAR_PATTERN = Pattern
            .compile("R(\\d{3})G(\\d{3})B(\\d{3});(\\d{1,3}(,\\d{2})?)");

    /**
     * A null legacyValue becomes empty. The cell is built in a fixed order: base attributes from
     * args, then entity-specific value handling, then overrides, then the extension. A non-numeric
     * part in lun makes Integer.parseInt throw out of this method.
     */
    public static TelbetixDataCell convert(String legacyValue, String legacyValueOverride,
            LegacyTelbetixCellConverterArgs args) throws Exception {
        TelbetixDataCellBuilder builder = TelbetixDataCellBuilder.builder();
        legacyValue = legacyValue != null ? legacyValue : "";
        String objT = "";
        String objP = "";
        if (args.getOgg() != null) {
            String resolvedOgg = resolveDynamicAttribute(args.getOgg(), args.getReferenceCellValues());
            // The resolved object is type plus parameter, optionally followed by | and a literal
            // value; splitting with limit -1 keeps an empty trailing value as its own element.
            String[] ogg = resolvedOgg.equals("|") ? new String[] {"", ""} : resolvedOgg.split("\\|", -1);
            // The first two characters are the type and the rest is the parameter, so NRP gives
            // type NR and parameter P, and a one-character object is all type.
            objT = ogg[0].length() > 1 ? ogg[0].substring(0, 2) : ogg[0];
            objP = ogg[0].length() > 2 ? ogg[0].substring(2) : "";
            // When the object carries its own value after |, that value becomes the cell value and
            // the original cell value moves to the decode, replacing any override passed in.
            if (ogg.length > 1) {
                legacyValueOverride = legacyValue;
                legacyValue = ogg[1];
            }
        }
        // fromLegacyCode can return null, in which case editable and shape stay null here.
        String resolvedIo = resolveDynamicAttribute(args.getIo(), args.getReferenceCellValues());
        LegacyTelbetixColumnConverter.LegacyTelbetixColumnIO io = LegacyTelbetixColumnConverter.LegacyTelbetixColumnIO
                .fromLegacyCode(resolvedIo);
        Boolean editable = io != null ? io.isEditable() : null;
        String shape = null;
        if (io != null && io.getShape() != null) {
            shape = io.getShape();
        }
        // The shape set from the I/O code may be replaced later by an entity handler or by the cmp
        // attribute.
        builder.obj(objT, objP).value(legacyValue).decode(legacyValueOverride).shape(shape).icon(args.getIcon())
                .fun(args.getExec()).editable(editable);
        if (args.getTooltip() != null && (args.getTooltip().equalsIgnoreCase("yes"))) {
            builder.tooltip(true);
        }

        builder.styleAttributes(args.getReferenceStyle());
        builder.styleName(args.getReferenceStyleName());
        Integer integers = null;
        Integer decimals = null;
        // lun is either integers or integers;decimals. For example, 7;2 gives integers 7 and
        // decimals 2. size is always the integer part, but maxLength is set only when the object
        // does not start with NR.
        if (args.getLun() != null && !args.getLun().isBlank()) {
            if (args.getLun().contains(";")) {
                String[] t = args.getLun().split(";");
                integers = Integer.parseInt(t[0]);
                if (t.length > 1) {
                    decimals = Integer.parseInt(t[1]);
                }
            } else {
                integers = Integer.parseInt(args.getLun());
            }
            builder.dataAttribute("size", integers);
            if (args.getOgg() == null || !args.getOgg().startsWith("NR")) {
                builder.dataAttribute("maxLength", integers);
            }

        }
        builder.srcFun(args.getSrcFun());
        builder.map(args.getMap());
        // The entity is looked up from the combined type and parameter; when no entity matches,
        // the value set above is kept.
        PrimitiveEntity entity = PrimitiveEntity.fromEntityClass(objT + objP);
        if (entity != null) {
            switch (entity) {
                case NR:
                case NRP:
                case NRQ:
                case NRVE:
                case NRVV:
                case NRVL:
                    handleNumbers(legacyValue, args, builder, integers, decimals);
                    break;
                case I12:
                    handleTimes(legacyValue, I12_FORMAT, HH_mm_ss_FORMAT, builder);
                    break;
                case I13:
                    handleTimes(legacyValue, I13_FORMAT, HH_mm_FORMAT, builder);
                    break;
                // These time entities are always emitted with an empty value.
                case I11:
                case I14:
                case I1H:
                case I1M:
                    builder.value("");
                    break;
                case I32:
                    handleTimestamps(legacyValue, builder);
                    break;
                case D8YYMD:
                    handleDates(legacyValue, D8YYMD_FORMAT, builder);
                    break;
                case D8YMD:
                    handleDates(legacyValue, D8YMD_FORMAT, builder);
                    break;
                case D8DMY:
                    handleDates(legacyValue, D8DMY_FORMAT, builder);
                    break;
                case D8DMYY:
                    handleDates(legacyValue, D8DMYY_FORMAT, builder);
                    break;
                case J1COL:
                    Matcher matcher = J1COL_PATTERN.matcher(legacyValue);
                    int red = 0;
                    int green = 0;
                    int blue = 0;
                    // A value that does not match the colour pattern leaves all channels at 0,
                    // giving rgb(0, 0, 0).
                    if (matcher.matches()) {
                        red = Integer.parseInt(matcher.group(1));
                        green = Integer.parseInt(matcher.group(2));
                        blue = Integer.parseInt(matcher.group(3));
                    }
                    builder.dataAttribute("initialValue", String.format("rgb(%d, %d, %d)", red, green, blue));
                    break;
                case J4IMG:
                    builder.shape("IMG");
                    handleImageOrIcon(legacyValue, builder);
                    break;
                case J4ICO:
                    builder.shape("ICO");
                    handleImageOrIcon(legacyValue, builder);
                    break;
                case BUTTON:
                    String icon, fun = null;
                    String title = null;
                    matcher = J4BTN_LEGACY_PROTOCOL_PATTERN.matcher(legacyValue);
                    // The legacy protocol form clears the cell value. Any other value is read as
                    // bracketed key-value pairs: I (or else M) gives the icon, E the function, H
                    // the title, T the value and S the style name. The button's function then goes
                    // to the builder in place of exec, possibly as null.
                    if (matcher.matches()) {
                        icon = matcher.group(1);
                        title = matcher.group(2);
                        if (matcher.group(3) != null) {
                            fun = matcher.group(3);
                        }
                        builder.value("");
                    } else {// Btn as Row detail
                        Map<String, String> attributes = RegexManager.parseKeyValueBetweenBrackets(legacyValue);
                        icon = attributes.get("I") != null ? attributes.get("I") : attributes.get("M");
                        fun = attributes.get("E");
                        title = attributes.get("H");
                        builder.value(attributes.get("T") != null ? attributes.get("T") : "");
                        builder.styleName(attributes.get("S"));
                    }
                    builder.dataAttribute("title", title);
                    builder.dataAttribute("BtnTit", title);
                    builder.fun(fun);
                    builder.icon(icon);
                    break;
                case J4PGB:
                    // The raw value is used as the progress value and, with a percent sign, as the
                    // label, so 40 gives label 40%.
                    builder.dataAttribute("label", legacyValue + "%");
                    builder.dataAttribute("value", legacyValue);
                    break;
                case J4BAR:
                    handleBar(legacyValue, builder);
                    break;
                default:
                    break;
            }
        }

        // A non-blank component, resolved and upper-cased, overrides any shape set so far.
        // Otherwise, an object for which RegexManager returns a non-null second element is shown
        // as a label.
        if (args.getCmp() != null && !args.getCmp().isBlank()) {
            String resolvedCmp = resolveDynamicAttribute(args.getCmp(), args.getReferenceCellValues());
            builder.shape(resolvedCmp.toUpperCase());
        } else if (args.getOgg() != null && RegexManager.getObjectizedColumn(args.getOgg())[1] != null) {// Obj as Label
            builder.shape("LBL");
        }
        if (args.getLeaf() != null && "noselect".equalsIgnoreCase(args.getLeaf())) {
            builder.disabled(true);
        }
        // With the M flag set, editability comes from forceEditable and overrides the value
        // derived from the I/O code.
        if (args.hasCellMFlag()) {
            builder.editable(args.isForceEditable());
            builder.hasMCell(args.hasCellMFlag());
        }
        // A tfk of FUN uses pfk directly as the function. Any other tfk/pfk pair builds a dynamic
        // autocomplete search function from the OG;;[T1][P1] object template, the tfk, the pfk and
        // [K1].
        if (args.getTfk() != null && args.getPfk() != null && args.getTfk().equalsIgnoreCase("FUN")) {
            builder.fun(args.getPfk());
        } else if (args.getTfk() != null && args.getPfk() != null) {
            String tfk = String.join(";", "OG", "", "[T1][P1]");
            builder.fun(FunBuilder.buildAsString(FunHelper.AUTOC_DYN_SEARCH, tfk, args.getTfk(), args.getPfk(),
                    "[K1]"));
        }
        if (args.getFmt() != null) {
            builder.fmt(args.getFmt());
        }
        if (args.getState() != null) {
            builder.state(args.getState());
        }

        TelbetixDataCell cell = builder.build();
        // The extension runs on the built cell, so it sees every value set above.
        if (args.getExt() != null) {
            String resolvedExt = resolveDynamicAttribute(args.getExt(), args.getReferenceCellValues());
            LegacyTelbetixCellConverterExtension.resolveExtension(cell, resolvedExt);
        }
        return cell;
    }

    /**
     * Blank values keep whatever convert set. Slashes are removed before parsing, so 31/12/24 with
     * ddMMyy becomes 2024-12-31. On a parse failure, a value starting with 0 becomes empty and any
     * other value is kept unchanged.
     */
    private static void handleDates(String legacyValue, String format, TelbetixDataCellBuilder builder) {
        if (!legacyValue.isBlank()) {
            try {
                LocalDate date = LocalDate.parse(legacyValue.stripTrailing().replace("/", ""),
                        DateTimeFormatter.ofPattern(format));
                builder.value(date.format(DateTimeFormatter.ofPattern(yyyy_MM_dd_FORMAT)));
            } catch (Exception e) {
                if (legacyValue.startsWith("0") || legacyValue.isBlank()) {
                    builder.value("");
                } else {
                    builder.value(legacyValue);
                }
            }
        }
    }

    /**
     * Spaces become zeros and shorter values are left-padded to the input length, so 930 with HHmm
     * becomes 0930 and then 09:30. Longer values are kept as they are, unparsable ones are logged
     * and kept, and blank values become 00:00:00 even for the HH:mm format.
     */
    private static void handleTimes(String legacyValue, String inputFormat, String outputFormat,
            TelbetixDataCellBuilder builder) {
        if (!legacyValue.isBlank()) {
            legacyValue = legacyValue.replaceAll(" ", "0");
            // TIME with more decimals
            if (legacyValue.length() > inputFormat.length()) {
                builder.value(legacyValue);
            } else {
                legacyValue = "0".repeat(inputFormat.length() - legacyValue.length()) + legacyValue;
                try {
                    LocalTime time = LocalTime.parse(legacyValue, DateTimeFormatter.ofPattern(inputFormat));
                    builder.value(time.format(DateTimeFormatter.ofPattern(outputFormat)));
                } catch (Exception e) {
                    LOGGER.error("Unable to parse Timestamp object {}", legacyValue, e);
                    builder.value(legacyValue);
                }
            }

        } else {
            builder.value("00:00:00");
        }
    }

    /**
     * A 20-character value is read as yyyyMMddHHmmss followed by six fractional digits and
     * rewritten with dashes and dots. For example, 20240131235959123456 gives
     * 2024-01-31-23.59.59.123456; a value of any other length is kept unchanged.
     */
    private static void handleTimestamps(String legacyValue, TelbetixDataCellBuilder builder) {
        if (!legacyValue.isBlank() && legacyValue.length() == 20) {
            String year = legacyValue.substring(0, 4);
            String month = legacyValue.substring(4, 6);
            String day = legacyValue.substring(6, 8);
            String hour = legacyValue.substring(8, 10);
            String minute = legacyValue.substring(10, 12);
            String second = legacyValue.substring(12, 14);
            String microseconds = legacyValue.substring(14);
            builder.value(String.format("%s-%s-%s-%s.%s.%s.%s", year, month, day, hour, minute, second, microseconds));
        } else {
            builder.value(legacyValue);
        }
    }

    /**
     * A trailing COBOL-style minus is moved to the front, grouping separators are removed and the
     * decimal separator becomes a dot. With grouping . and decimal , the value 1.234,5- becomes
     * -1234.5. Blank values are left untouched and get no integers or decimals attributes.
     */
    private static void handleNumbers(String legacyValue, LegacyTelbetixCellConverterArgs args,
            TelbetixDataCellBuilder builder, Integer integers, Integer decimals) {
        if (!legacyValue.isBlank()) {
            legacyValue = legacyValue.trim();
            // COBOL Number
            if (!legacyValue.isEmpty() && legacyValue.charAt(legacyValue.length() - 1) == '-') {
                legacyValue = "-" + legacyValue.substring(0, legacyValue.length() - 1);
            }
            try {
                String number = legacyValue.replace(args.getGroupingSeparator(), "");
                number = number.replace(args.getDecimalSeparator(), ".");
                builder.value(number);
            } catch (Exception e) {
                LOGGER.error("Unable to parse Number object {}", legacyValue, e);
                builder.value("");
            }
            if (integers != null) {
                builder.dataAttribute("integers", integers);
            }
            if (decimals != null) {
                builder.dataAttribute("decimals", decimals);
            }
        }
    }

    /**
     * A matching T;P;value[;label] payload replaces the cell object and value and stores the label
     * as Badge, so XX;YY;img.png;3 gives object XX/YY, value img.png and Badge 3. A non-matching
     * value leaves the cell unchanged apart from the shape set by the caller.
     */
    private static void handleImageOrIcon(String legacyValue, TelbetixDataCellBuilder builder) {
        Matcher m = OBJECT_INTO_K_PATTERN.matcher(legacyValue);
        if (m.matches()) {
            String t = m.group(1);
            String p = m.group(2);
            String url = m.group(3);
            String legacyLabel = m.group(5);
            builder.obj(t, p);
            builder.value(url);
            if (legacyLabel != null) {
                builder.dataAttribute("Badge", legacyLabel);

            }
        }
    }

    /**
     * The raw value stays as the cell value and the bar cell is never editable. The value is split
     * on backslashes, and each segment matching the bar pattern becomes one bar entry with its rgb
     * colour and a percent width, so R255G000B000;42,50 gives width 42.50%. Non-matching segments
     * are dropped.
     */
    private static void handleBar(String legacyValue, TelbetixDataCellBuilder builder) {
        builder.obj("J4", "BAR");
        builder.value(legacyValue);
        builder.editable(false);
        Map<String, Object> data = new HashMap<>();
        data.put("size", 2);
        data.put("helperEnabled", false);
        data.put("hiddenCounter", true);
        data.put("maxLength", 2);
        String[] parts = legacyValue.split("\\\\");
        List<Map<String, Object>> resultList = new ArrayList<>();
        for (String part : parts) {
            Matcher m = J4BAR_PATTERN.matcher(part);
            if (m.matches()) {
                Map<String, Object> innerData = new HashMap<>();
                innerData.put("shape", "bar");
                innerData.put("height", "100%");
                innerData.put("color", "rgb(" + m.group(1) + "," + m.group(2) + "," + m.group(3) + ")");
                innerData.put("width", m.group(4).replace(",", ".") + "%");
                resultList.add(innerData);
            }
        }
        data.put("data", resultList);
        builder.data(data);
    }

    /**
     * Parse the cell object value and replaces the column values, specified between
     * squared brackets, with the value specified in referenceCellValues map
     * 
     * @param objAttribute attribute that may contain column names between square brackets
     * @param referenceCellValues map containing column and their values
     * @return the attribute with the known columns replaced by their values
     */
    private static String resolveDynamicAttribute(String objAttribute, Map<String, String> referenceCellValues) {
        // Lookup keys have trailing spaces stripped, but the replaced text keeps them, so [COL ]
        // is looked up as COL. Unknown names and a null map leave the bracket text in place, and
        // T[A] with A=5 gives T5. A null attribute is returned as null.
        if (objAttribute != null && objAttribute.contains("[")) {
            List<String> vars = RegexManager.parseExpressionBetweenSquareBrackets(objAttribute);
            for (String variable : vars) {
                if (referenceCellValues != null) {
                    String cellValue = referenceCellValues.get(variable.stripTrailing());
                    if (cellValue != null) {
                        objAttribute = objAttribute.replace("[" + variable + "]", cellValue);
                    }
                }
            }
        }
        return objAttribute;
    }

}
