/*
 * Rasterizes an SVG document, given as bytes, into an ARGB image whose longer side is a requested
 * pixel size. render screens the bytes, parses them with a JDOM builder that has external entities
 * turned off, and hands the root to a fresh instance's draw. draw indexes ids, collects stylesheet
 * rules, sets up the viewBox mapping and four premultiplied float channel buffers, then walks the
 * tree. Each shape is flattened by PathBuilder into device-space polylines. Fills and stroke
 * outlines go through rasterize, which produces 4x4 supersampled coverage, and composite blends
 * that coverage with a Paint under an optional clip mask. All instance fields are per-document
 * state filled in during that single draw call.
 */
package org.brivetia;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParserFactory;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaderJDOMFactory;
import org.xml.sax.XMLReader;

/**
 * Only render creates instances, one per document, because ids, rules, the channel buffers and
 * both counters accumulate while one image is drawn.
 */
final class SvgRenderer
{
    /**
     * Each pixel is sampled on a SUBSAMPLES by SUBSAMPLES grid, so with 4 the coverage moves in
     * steps of 1/16.
     */
    private static final int SUBSAMPLES = 4;
    /**
     * Caps the number of descendant elements counted in draw's prepass. render also uses four
     * times this value as its limit on element visits, because use references can visit the same
     * element more than once.
     */
    private static final int MAX_ELEMENTS = 20_000;
    /**
     * Caps the total number of vertices created across the whole document, counted both in
     * PathBuilder.add and in polygon for stroke pieces.
     */
    private static final int MAX_POINTS = 400_000;
    /**
     * Bounds the depth of chained use references, which also ends cycles such as a use that points
     * at one of its own ancestors.
     */
    private static final int MAX_USE_DEPTH = 8;
    private static final String SVG_NS = "http://www.w3.org/2000/svg";
    private static final Namespace XLINK =
        Namespace.getNamespace("xlink", "http://www.w3.org/1999/xlink");
    /**
     * Elements with these names are skipped during the tree walk. Content inside defs, symbol,
     * clipPath or the gradients is reached only through reference lookups from use, clip-path or
     * url() paints, and text, image and foreignObject are not drawn at all.
     */
    private static final Set<String> NOT_RENDERED = Set.of("defs",
        "clipPath", "mask", "pattern", "symbol", "linearGradient", "radialGradient",
        "style", "script", "title", "desc", "metadata", "filter", "marker",
        "text", "image", "foreignObject");

    /**
     * Presentation attributes copied into an element's declaration map. They have the lowest
     * precedence, below stylesheet rules and the style attribute.
     */
    private static final List<String> PROPERTIES = List.of("fill", "stroke",
        "stroke-width", "fill-opacity", "stroke-opacity", "opacity", "fill-rule",
        "clip-rule", "color", "stroke-linecap", "stroke-linejoin",
        "stroke-miterlimit", "display", "visibility", "clip-path",
        "stop-color", "stop-opacity");

    /**
     * Matches a whole string holding one number and an optional unit. Group 1 is the number, which
     * may have a sign, a fraction and an exponent, and group 2 is the unit letters or %, so
     * "12.5mm" gives "12.5" and "mm".
     */
    private static final Pattern NUMBER =
        Pattern.compile("^\\s*([+-]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][+-]?\\d+)?)\\s*([a-zA-Z%]*)\\s*$");
    /**
     * Finds each transform function together with its raw argument text. Because transform uses
     * find, separators between functions and any unrecognised text are passed over.
     */
    private static final Pattern TRANSFORM =
        Pattern.compile("(matrix|translate|scale|rotate|skewX|skewY)\\s*\\(([^)]*)\\)");
    /**
     * Accepts only compound selectors: an optional tag name or *, followed by any run of .class
     * and #id parts. Selectors with combinators, attributes or pseudo-classes fail to match and
     * are dropped by parseStylesheet.
     */
    private static final Pattern SELECTOR =
        Pattern.compile("^([a-zA-Z][\\w-]*|\\*)?((?:[.#][\\w-]+)*)$");

    /**
     * Maps trimmed id values to elements. When ids repeat, the first element in document order is
     * kept.
     */
    private final Map<String, Element> ids = new HashMap<>();
    /**
     * Stylesheet rules, sorted once by specificity in draw. declarations applies them in list
     * order, so a later rule overrides an earlier one for the same property.
     */
    private final List<CssRule> rules = new ArrayList<>();
    /**
     * Raster size in pixels, derived from size and the root aspect ratio.
     */
    private int width;
    private int height;
    /**
     * Width and height of the root viewBox. These serve as the reference for percentage lengths
     * everywhere in the document, nested svg elements included.
     */
    private double viewportWidth;
    private double viewportHeight;
    /**
     * Premultiplied colour channels, one float per pixel. Each holds colour times alpha, so draw
     * divides by alpha to recover straight colour.
     */
    private float[] red;
    private float[] green;
    private float[] blue;
    private float[] alpha;
    /**
     * Running vertex count checked against MAX_POINTS.
     */
    private int points;
    /**
     * Running count of render calls checked against MAX_ELEMENTS times four.
     */
    private int visited;

    private SvgRenderer()
    {
    }

    /**
     * Reads at most the first 4096 bytes as ISO-8859-1, so every byte maps to exactly one char
     * whatever the real encoding is. For example, "<?xml version='1.0'?><svg ..." passes, while a
     * page containing "<html" fails.
     */
    static boolean looksLikeSvg(byte[] content)
    {
        String head = new String(content, 0, Math.min(content.length, 4096),
            StandardCharsets.ISO_8859_1);
        // Drops a UTF-8 byte-order mark, which appears as these three chars when decoded this way.
        if (head.startsWith("\u00ef\u00bb\u00bf"))
            head = head.substring(3);
        head = head.stripLeading().toLowerCase(Locale.ROOT);
        // The head must open with markup after leading whitespace and contain an svg tag. The test
        // is case-insensitive because the head was lower-cased.
        return head.startsWith("<") && head.contains("<svg") && !head.contains("<html");
    }

    /**
     * Returns an IconRaster whose larger dimension equals size. Encoding, parse and structure
     * problems are all reported as IOException.
     */
    static IconRaster render(byte[] content, int size) throws IOException
    {
        // Refuses content whose first or second byte is zero, or whose first byte is 0xFE or 0xFF.
        // These are the byte patterns that open UTF-16 or UTF-32 text, so only
        // single-byte-compatible encodings reach the parser.
        if (content.length >= 2 && (content[0] == 0 || content[1] == 0 ||
            (content[0] & 0xFF) == 0xFE || (content[0] & 0xFF) == 0xFF))
            throw new IOException("Unsupported SVG encoding");

        // Scans the whole input, not just its head, and refuses any document that declares an
        // entity.
        if (new String(content, StandardCharsets.ISO_8859_1).contains("<!ENTITY"))
            throw new IOException("SVG entity declarations are not supported");

        Document document;
        try
        {
            // A custom reader factory lets the SAX reader be configured directly. It is
            // namespace-aware so that isSvg can compare namespace URIs, it does not validate, and
            // it does not fetch external entities or DTDs.
            SAXBuilder builder = new SAXBuilder(new XMLReaderJDOMFactory()
            {
                @Override
                public XMLReader createXMLReader() throws JDOMException
                {
                    try
                    {
                        SAXParserFactory factory = SAXParserFactory.newInstance();
                        factory.setNamespaceAware(true);
                        factory.setValidating(false);
                        // Enables the standard JAXP secure-processing feature on the factory
                        // before the reader is created, so every reader it makes carries that
                        // setting.
                        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                        XMLReader reader = factory.newSAXParser().getXMLReader();
                        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                        return reader;
                    }
                    catch (Exception exception)
                    {
                        // Any configuration failure, such as a parser that rejects one of the
                        // feature names, surfaces as JDOMException and is then rewrapped as an
                        // IOException below.
                        throw new JDOMException("Cannot create an XML parser", exception);
                    }
                }

                @Override
                public boolean isValidating()
                {
                    return false;
                }
            });
            // Leaves entity references unexpanded in the built tree.
            builder.setExpandEntities(false);
            document = builder.build(new ByteArrayInputStream(content));
        }
        catch (JDOMException exception)
        {
            throw new IOException("Invalid SVG: " + exception.getMessage(), exception);
        }

        Element root = document.getRootElement();
        // The root must be named svg and be in the SVG namespace or in no namespace. A namespaced
        // root in any other namespace is rejected.
        if (!root.getName().equals("svg") || !isSvg(root))
            throw new IOException("Document is not an SVG image");
        SvgRenderer renderer = new SvgRenderer();
        return renderer.draw(root, size);
    }

    /**
     * Works in order: a prepass over all descendants, aspect and size computation, buffer
     * allocation, then the recursive render from the root's children, and finally conversion of
     * the premultiplied floats to packed ARGB ints.
     */
    private IconRaster draw(Element root, int size) throws IOException
    {
        int elements = 0;
        // The prepass must finish before anything is drawn. Rendering looks up ids for use,
        // clip-path and url() paints, and it matches elements against the complete, sorted rule
        // list.
        for (Element element : root.getDescendants(Filters.element()))
        {
            if (++elements > MAX_ELEMENTS)
                throw new IOException("SVG has too many elements");
            String id = element.getAttributeValue("id");
            if (id != null)
                ids.putIfAbsent(id.trim(), element);

            // Style elements are parsed in document order, so the rule index recorded in each
            // CssRule reflects document order across several style blocks.
            if (element.getName().equals("style") && isSvg(element))
                parseStylesheet(element.getText());
        }
        // Sorts ascending by id count, then class count, then tag count, then source order. Since
        // later rules win, ".a" (0,1,0) followed by "#x" (1,0,0) puts #x last, so #x overrides .a
        // on an element matching both.
        rules.sort(Comparator.comparingInt(CssRule::ids)
            .thenComparingInt(CssRule::classes).thenComparingInt(CssRule::tags)
            .thenComparingInt(CssRule::order));

        // A viewBox needs exactly four numbers and a positive width and height. Anything else is
        // ignored as if absent.
        double[] viewBox = numbers(root.getAttributeValue("viewBox"));
        if (viewBox.length != 4 || viewBox[2] <= 0 || viewBox[3] <= 0)
            viewBox = null;
        // Each dimension is null when it is missing, given as a percentage, or unparsable.
        Double rootWidth = absoluteLength(root.getAttributeValue("width"));
        Double rootHeight = absoluteLength(root.getAttributeValue("height"));

        // Aspect source, in order: both absolute width and height; otherwise the viewBox size;
        // otherwise a square. For example, width="48" height="24" with no viewBox gives aspect
        // 48x24 and a synthetic viewBox of 0 0 48 24.
        double aspectWidth;
        double aspectHeight;
        if (rootWidth != null && rootHeight != null && rootWidth > 0 && rootHeight > 0)
        {
            aspectWidth = rootWidth;
            aspectHeight = rootHeight;
        }
        else if (viewBox != null)
        {
            aspectWidth = viewBox[2];
            aspectHeight = viewBox[3];
        }
        else
        {
            // With only one usable dimension, the image is square on that side. With none, it is a
            // 100-unit square.
            double side = rootWidth != null && rootWidth > 0 ? rootWidth
                : rootHeight != null && rootHeight > 0 ? rootHeight : 100;
            aspectWidth = side;
            aspectHeight = side;
        }
        if (viewBox == null)
            viewBox = new double[] { 0, 0, aspectWidth, aspectHeight };

        // The longer side gets size and the shorter side is scaled, with a floor of one pixel.
        // With size 64 and aspect 48x24, width is 64 and height is round(64*24/48), which is 32.
        if (aspectWidth >= aspectHeight)
        {
            width = size;
            height = Math.max(1, (int) Math.round(size * aspectHeight / aspectWidth));
        }
        else
        {
            height = size;
            width = Math.max(1, (int) Math.round(size * aspectWidth / aspectHeight));
        }
        // Percentages throughout the document resolve against these viewBox sizes, not against the
        // pixel size.
        viewportWidth = viewBox[2];
        viewportHeight = viewBox[3];
        red = new float[width * height];
        green = new float[width * height];
        blue = new float[width * height];
        alpha = new float[width * height];

        Map<String, String> declarations = declarations(root);
        // A root with display none produces no image at all. For any other element, display none
        // only skips that element.
        if ("none".equals(declarations.get("display")))
            throw new IOException("SVG is not displayed");
        Style style = apply(new Style(), declarations);
        // Maps root user units onto the pixel grid, including preserveAspectRatio alignment, so
        // every later matrix ends in pixel coordinates.
        Matrix matrix = viewBoxTransform(viewBox, width, height,
            root.getAttributeValue("preserveAspectRatio"));
        // A clip on the root is computed with no bounds. A clipPath in objectBoundingBox units
        // therefore leaves it without a mask here.
        float[] clip = clip(declarations, matrix, null, null);
        renderChildren(root, matrix, style, clip, 0);

        // Converts premultiplied floats to straight 8-bit ARGB. Alpha 0.5 with red 0.5 gives r =
        // 255 and a = round(127.5) = 128. Pixels with no alpha stay 0, and each ratio is capped at
        // 1 to absorb float drift.
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++)
        {
            float a = Math.min(1f, alpha[i]);
            if (a <= 0)
                continue;
            int r = Math.round(Math.min(1f, red[i] / a) * 255f);
            int g = Math.round(Math.min(1f, green[i] / a) * 255f);
            int b = Math.round(Math.min(1f, blue[i] / a) * 255f);
            pixels[i] = (Math.round(a * 255f) << 24) | (r << 16) | (g << 8) | b;
        }
        return new IconRaster(width, height, pixels);
    }

    /**
     * Elements with no namespace are treated as SVG, so documents that omit the xmlns declaration
     * still render.
     */
    private static boolean isSvg(Element element)
    {
        String uri = element.getNamespaceURI();
        return uri == null || uri.isEmpty() || uri.equals(SVG_NS);
    }

    /**
     * A plain href attribute takes precedence over xlink:href when both are present.
     */
    private static String href(Element element)
    {
        String value = element.getAttributeValue("href");
        if (value == null)
            value = element.getAttributeValue("href", XLINK);
        return value == null ? null : value.trim();
    }

    /**
     * Accepts "#id" or "url(#id)", with optional single or double quotes inside the url. url(#g1)
     * becomes "#g1" and is looked up as g1. Any other form, or a url( with no closing bracket,
     * yields null.
     */
    private Element reference(String value)
    {
        if (value == null)
            return null;
        String id = value.trim();
        if (id.startsWith("url("))
        {
            int end = id.indexOf(')');
            id = end < 0 ? "" : id.substring(4, end).trim()
                .replace("\"", "").replace("'", "");
        }
        return id.startsWith("#") ? ids.get(id.substring(1)) : null;
    }

    /**
     * Passes the same matrix, style, clip and use depth to every direct child, in document order,
     * so later children paint over earlier ones.
     */
    private void renderChildren(Element parent, Matrix matrix, Style style,
        float[] clip, int depth) throws IOException
    {
        for (Element child : parent.getChildren())
            render(child, matrix, style, clip, depth);
    }

    /**
     * Steps for one element: a namespace filter, the complexity counter, the name filter, the
     * display check, style and transform, then dispatch on the element name. Parent style and clip
     * are never mutated, so siblings cannot affect one another.
     */
    private void render(Element element, Matrix parentMatrix, Style parentStyle,
        float[] parentClip, int depth) throws IOException
    {
        if (!isSvg(element))
            return;
        // Counted per call rather than per distinct element, because use can render the same
        // subtree many times.
        if (++visited > MAX_ELEMENTS * 4)
            throw new IOException("SVG is too complex");
        String name = element.getName();
        if (NOT_RENDERED.contains(name))
            return;
        // The resolved declarations drive both style and clip, so the clip-path property can come
        // from an attribute, a stylesheet rule or the style attribute.
        Map<String, String> declarations = declarations(element);
        if ("none".equals(declarations.get("display")))
            return;
        Style style = apply(parentStyle, declarations);
        // The element's own transform is multiplied on the right, so it acts on coordinates first
        // and the parent matrix after it.
        Matrix matrix = parentMatrix.times(transform(element.getAttributeValue("transform")));
        switch (name)
        {
            // Group-like elements only pass on their style and clip. The clip is computed without
            // bounds, so a clipPath in objectBoundingBox units leaves the parent clip unchanged
            // here.
            case "g", "a", "switch" ->
                renderChildren(element, matrix, style,
                    clip(declarations, matrix, null, parentClip), depth);
            // x, y, width and height default to 0, 0 and the root viewport size. Percentages
            // resolve against the root viewBox rather than the enclosing svg.
            case "svg" ->
            {
                double x = length(element.getAttributeValue("x"), viewportWidth, 0);
                double y = length(element.getAttributeValue("y"), viewportHeight, 0);
                double w = length(element.getAttributeValue("width"), viewportWidth, viewportWidth);
                double h = length(element.getAttributeValue("height"), viewportHeight, viewportHeight);
                Matrix nested = matrix.times(Matrix.translate(x, y));
                double[] viewBox = numbers(element.getAttributeValue("viewBox"));
                // The inner viewBox mapping applies only when the viewBox and the box size are all
                // valid and positive. Otherwise, the children are only translated by x and y.
                if (viewBox.length == 4 && viewBox[2] > 0 && viewBox[3] > 0 && w > 0 && h > 0)
                    nested = nested.times(viewBoxTransform(viewBox, w, h,
                        element.getAttributeValue("preserveAspectRatio")));
                // The clip uses the matrix before the x/y translation, so the nested svg's
                // clip-path is placed in the parent's coordinates.
                renderChildren(element, nested, style,
                    clip(declarations, matrix, null, parentClip), depth);
            }
            // Resolves the referenced element and draws it, offset by x and y, at one greater use
            // depth. A missing target, a non-SVG target or a depth limit drops the use silently.
            case "use" ->
            {
                Element target = reference(href(element));
                if (target == null || depth >= MAX_USE_DEPTH || !isSvg(target))
                    return;
                Matrix used = matrix.times(Matrix.translate(
                    length(element.getAttributeValue("x"), viewportWidth, 0),
                    length(element.getAttributeValue("y"), viewportHeight, 0)));
                float[] clip = clip(declarations, matrix, null, parentClip);
                // Symbols need their own branch because render skips every name in NOT_RENDERED.
                // Here the symbol's children are drawn directly, using the symbol's declarations
                // layered over the use element's style.
                if (target.getName().equals("symbol"))
                {
                    Map<String, String> symbolDeclarations = declarations(target);
                    Style symbolStyle = apply(style, symbolDeclarations);
                    double[] viewBox = numbers(target.getAttributeValue("viewBox"));
                    // A use width or height overrides the symbol viewBox size. If neither is
                    // present, the root viewport size is used.
                    double w = length(element.getAttributeValue("width"), viewportWidth,
                        viewBox.length == 4 ? viewBox[2] : viewportWidth);
                    double h = length(element.getAttributeValue("height"), viewportHeight,
                        viewBox.length == 4 ? viewBox[3] : viewportHeight);
                    if (viewBox.length == 4 && viewBox[2] > 0 && viewBox[3] > 0 && w > 0 && h > 0)
                        used = used.times(viewBoxTransform(viewBox, w, h,
                            target.getAttributeValue("preserveAspectRatio")));
                    renderChildren(target, used, symbolStyle, clip, depth + 1);
                }
                else
                    render(target, used, style, clip, depth + 1);
            }
            default ->
            {
                // Geometry is built before the visibility test, so hidden shapes still count
                // toward MAX_POINTS.
                Shape shape = shape(element, matrix);
                if (shape == null || !style.visible)
                    return;
                // The clip receives the shape's user-space bounds, so objectBoundingBox clip paths
                // work on basic shapes.
                float[] clip = clip(declarations, matrix, shape.bounds(), parentClip);
                // Fill opacity is multiplied by the accumulated group opacity. A null paint (none,
                // fully transparent or unresolved) skips the fill.
                Paint fill = paint(style.fill, style, style.fillOpacity * style.opacity,
                    matrix, shape.bounds());
                if (fill != null)
                    composite(rasterize(shape.paths(), style.fillEvenOdd), fill, clip);
                // The stroke width is scaled by the square root of the absolute determinant, the
                // average linear scale. For example, scale(2,8) has determinant 16, so a width of
                // 1 becomes 4 pixels.
                double strokeWidth = style.strokeWidth * Math.sqrt(Math.abs(matrix.det()));
                Paint stroke = strokeWidth > 0
                    ? paint(style.stroke, style, style.strokeOpacity * style.opacity,
                        matrix, shape.bounds()) : null;
                if (stroke != null)
                    composite(rasterize(stroke(shape, strokeWidth, style), false), stroke, clip);
            }
        }
    }

    /**
     * Inherited rendering state. The defaults are the values used at the root: black fill, no
     * stroke, width 1, butt caps and miter joins with limit 4.
     */
    private static final class Style
    {
        String fill = "black";
        String stroke = "none";
        String color = "black";
        double strokeWidth = 1;
        double fillOpacity = 1;
        double strokeOpacity = 1;
        double opacity = 1;
        boolean fillEvenOdd;
        boolean clipEvenOdd;
        String lineCap = "butt";
        String lineJoin = "miter";
        double miterLimit = 4;
        boolean visible = true;

        /**
         * apply mutates only this copy, which keeps a parent's Style unchanged for its other
         * children.
         */
        Style copy()
        {
            Style copy = new Style();
            copy.fill = fill;
            copy.stroke = stroke;
            copy.color = color;
            copy.strokeWidth = strokeWidth;
            copy.fillOpacity = fillOpacity;
            copy.strokeOpacity = strokeOpacity;
            copy.opacity = opacity;
            copy.fillEvenOdd = fillEvenOdd;
            copy.clipEvenOdd = clipEvenOdd;
            copy.lineCap = lineCap;
            copy.lineJoin = lineJoin;
            copy.miterLimit = miterLimit;
            copy.visible = visible;
            return copy;
        }
    }

    /**
     * ids, classes and tags are the selector's specificity counts and order is its position in the
     * stylesheet. These four fields are the sort key used in draw.
     */
    private record CssRule(int ids, int classes, int tags, int order,
        String tag, List<String> classNames, List<String> idNames,
        Map<String, String> declarations)
    {
        /**
         * Succeeds when the tag matches (if one is required), every required id equals the
         * element's trimmed id, and every required class appears among the element's
         * whitespace-separated classes. A selector made of only * has no requirements and matches
         * every element.
         */
        boolean matches(Element element)
        {
            if (tag != null && !tag.equals(element.getName()))
                return false;
            String id = element.getAttributeValue("id");
            for (String required : idNames)
                if (id == null || !id.trim().equals(required))
                    return false;
            // class=" a  b " splits into a and b. A missing class attribute yields a single empty
            // entry, which contains no real class name.
            List<String> classes = List.of(element.getAttributeValue("class", "").trim().split("\\s+"));
            return classes.containsAll(classNames);
        }
    }

    /**
     * Handles flat rule lists of the form selectors { declarations }. Comments are removed first
     * so that braces inside them do not end a block early.
     */
    private void parseStylesheet(String css)
    {
        String text = css.replaceAll("(?s)/\\*.*?\\*/", "");
        int i = 0;
        while (i < text.length())
        {
            int open = text.indexOf('{', i);
            if (open < 0)
                return;
            String selectors = text.substring(i, open).trim();
            // At-rules are skipped along with their whole brace block, counting nesting from the
            // opening brace. "@media print { .a { fill: red } }" contributes no rules, and an
            // unbalanced block consumes the rest of the text.
            if (selectors.startsWith("@"))
            {
                int nesting = 0;
                int close = open;
                for (; close < text.length(); close++)
                    if (text.charAt(close) == '{')
                        nesting++;
                    else if (text.charAt(close) == '}' && --nesting == 0)
                        break;
                i = close + 1;
                continue;
            }
            // A missing closing brace ends parsing, keeping any rules already added.
            int close = text.indexOf('}', open);
            if (close < 0)
                return;
            Map<String, String> declarations = parseDeclarations(text.substring(open + 1, close));
            // Each comma-separated selector becomes its own rule. All of them share the same
            // declaration map and take consecutive order numbers.
            for (String selector : selectors.split(","))
            {
                Matcher matcher = SELECTOR.matcher(selector.trim());
                if (selector.isBlank() || !matcher.matches())
                    continue;
                // The universal selector and an absent tag both mean no tag requirement, and
                // neither adds to the tag count.
                String tag = matcher.group(1) == null || matcher.group(1).equals("*")
                    ? null : matcher.group(1);
                List<String> classNames = new ArrayList<>();
                List<String> idNames = new ArrayList<>();
                // Splits the compound tail into class and id names. "rect.a#b" yields classes [a]
                // and ids [b], giving specificity (1,1,1).
                Matcher parts = Pattern.compile("([.#])([\\w-]+)").matcher(matcher.group(2));
                while (parts.find())
                    (parts.group(1).equals(".") ? classNames : idNames).add(parts.group(2));
                rules.add(new CssRule(idNames.size(), classNames.size(), tag == null ? 0 : 1,
                    rules.size(), tag, classNames, idNames, declarations));
            }
            i = close + 1;
        }
    }

    /**
     * Splits on semicolons and takes the first colon in each piece. Property names are lower-cased
     * and trimmed, values keep their case, and "!important" is removed without raising precedence.
     * A repeated property keeps its last value, and pieces with no name before the colon are
     * ignored.
     */
    private static Map<String, String> parseDeclarations(String text)
    {
        Map<String, String> declarations = new LinkedHashMap<>();
        for (String declaration : text.split(";"))
        {
            int colon = declaration.indexOf(':');
            if (colon > 0)
                declarations.put(declaration.substring(0, colon).trim()
                    .toLowerCase(Locale.ROOT), declaration.substring(colon + 1)
                    .replaceAll("(?i)!\\s*important", "").trim());
        }
        return declarations;
    }

    /**
     * Precedence from low to high: presentation attributes, stylesheet rules in specificity order,
     * then the style attribute. CSS and style can add properties outside PROPERTIES, and apply
     * ignores any it does not handle.
     */
    private Map<String, String> declarations(Element element)
    {
        Map<String, String> values = new HashMap<>();
        for (String property : PROPERTIES)
        {
            String value = element.getAttributeValue(property);
            if (value != null)
                values.put(property, value.trim());
        }
        for (CssRule rule : rules)
            if (rule.matches(element))
                values.putAll(rule.declarations());
        String style = element.getAttributeValue("style");
        if (style != null)
            values.putAll(parseDeclarations(style));
        return values;
    }

    /**
     * Starts from a copy of the parent style and overrides only the properties present. "inherit"
     * is skipped, which keeps the parent's value. Properties outside the switch, such as display
     * and clip-path, are read elsewhere from the declaration map.
     */
    private Style apply(Style parent, Map<String, String> declarations)
    {
        Style style = parent.copy();
        for (Map.Entry<String, String> entry : declarations.entrySet())
        {
            String value = entry.getValue();
            if (value.equalsIgnoreCase("inherit"))
                continue;
            String lower = value.toLowerCase(Locale.ROOT);
            switch (entry.getKey())
            {
                case "fill" -> style.fill = value;
                case "stroke" -> style.stroke = value;
                case "color" -> style.color = value;
                case "stroke-width" ->
                {
                    // Percent stroke widths use the normalized diagonal sqrt((w²+h²)/2) of the
                    // root viewport. For a 100x100 viewBox that is 100, so "2%" becomes 2.
                    // Negative or unparsable values fall back to -1 and are ignored.
                    double width = length(value,
                        Math.sqrt((viewportWidth * viewportWidth + viewportHeight * viewportHeight) / 2),
                        -1);
                    if (width >= 0)
                        style.strokeWidth = width;
                }
                case "fill-opacity" -> style.fillOpacity = fraction(value, style.fillOpacity);
                case "stroke-opacity" -> style.strokeOpacity = fraction(value, style.strokeOpacity);
                // Opacity compounds down the tree: 0.5 on a group and 0.5 on a child give 0.25.
                // Fill and stroke opacity, by contrast, replace the inherited value.
                case "opacity" -> style.opacity = parent.opacity * fraction(value, 1);
                case "fill-rule" -> style.fillEvenOdd = lower.equals("evenodd");
                case "clip-rule" -> style.clipEvenOdd = lower.equals("evenodd");
                case "stroke-linecap" -> style.lineCap = lower;
                case "stroke-linejoin" -> style.lineJoin = lower;
                // Limits below 1 are raised to 1. Unparsable text keeps the current limit.
                case "stroke-miterlimit" -> style.miterLimit = Math.max(1, number(value, style.miterLimit));
                // Any value other than "visible", including "hidden" and "collapse", marks the
                // element invisible, and a descendant can set it visible again.
                case "visibility" -> style.visible = lower.equals("visible");
                default ->
                {
                }
            }
        }
        return style;
    }

    /**
     * Parses a number or a percentage and clamps it to [0,1]. "50%" gives 0.5, "1.5" gives 1, and
     * unparsable text gives the fallback.
     */
    private static double fraction(String value, double fallback)
    {
        String text = value.trim();
        double result = text.endsWith("%")
            ? number(text.substring(0, text.length() - 1), fallback * 100) / 100
            : number(text, fallback);
        return Math.max(0, Math.min(1, result));
    }

    /**
     * Returns the fallback for text Double.parseDouble rejects, and also for NaN or infinite
     * results.
     */
    private static double number(String value, double fallback)
    {
        try
        {
            double result = Double.parseDouble(value.trim());
            return Double.isFinite(result) ? result : fallback;
        }
        catch (RuntimeException exception)
        {
            return fallback;
        }
    }

    /**
     * Reads numbers with PathTokenizer until the first token that is not a number, and returns
     * those read so far. "0,0 24 24" gives four values, "0 0 24 x" gives three, and null or blank
     * text gives an empty array.
     */
    private static double[] numbers(String value)
    {
        if (value == null || value.isBlank())
            return new double[0];
        List<Double> result = new ArrayList<>();
        PathTokenizer tokens = new PathTokenizer(value);
        try
        {
            while (tokens.hasMore())
                result.add(tokens.number());
        }
        catch (IllegalArgumentException ignored)
        {
        }
        return result.stream().mapToDouble(Double::doubleValue).toArray();
    }

    /**
     * Converts a length to user units at 96 per inch. em and rem are fixed at 16 and ex at 8.
     * "12pt" becomes 16 and "50%" against a reference of 200 becomes 100. Unknown units, malformed
     * text and non-finite results give the fallback.
     */
    private static double length(String value, double reference, double fallback)
    {
        if (value == null)
            return fallback;
        Matcher matcher = NUMBER.matcher(value);
        if (!matcher.matches())
            return fallback;
        double number = Double.parseDouble(matcher.group(1));
        double result = switch (matcher.group(2).toLowerCase(Locale.ROOT))
        {
            case "", "px" -> number;
            case "%" -> number * reference / 100;
            case "pt" -> number * 4 / 3;
            case "pc" -> number * 16;
            case "mm" -> number * 96 / 25.4;
            case "cm" -> number * 96 / 2.54;
            case "in" -> number * 96;
            case "em", "rem" -> number * 16;
            case "ex" -> number * 8;
            default -> Double.NaN;
        };
        return Double.isFinite(result) ? result : fallback;
    }

    /**
     * Returns null for missing, percentage or unparsable values. The zero reference passed to
     * length is never used, because percentages are rejected first.
     */
    private static Double absoluteLength(String value)
    {
        if (value == null || value.trim().endsWith("%"))
            return null;
        double result = length(value, 0, Double.NaN);
        return Double.isNaN(result) ? null : result;
    }

    /**
     * An affine transform in the form x' = a·x + c·y + e and y' = b·x + d·y + f.
     */
    private record Matrix(double a, double b, double c, double d, double e, double f)
    {
        static final Matrix IDENTITY = new Matrix(1, 0, 0, 1, 0, 0);

        static Matrix translate(double x, double y)
        {
            return new Matrix(1, 0, 0, 1, x, y);
        }

        /**
         * Composes this with o so that o acts first. A.times(B) maps p to A(B(p)).
         */
        Matrix times(Matrix o)
        {
            return new Matrix(a * o.a + c * o.b, b * o.a + d * o.b,
                a * o.c + c * o.d, b * o.c + d * o.d,
                a * o.e + c * o.f + e, b * o.e + d * o.f + f);
        }

        double x(double px, double py)
        {
            return a * px + c * py + e;
        }

        double y(double px, double py)
        {
            return b * px + d * py + f;
        }

        /**
         * The signed area scale factor. Zero or near zero means the transform collapses shapes to
         * a line or a point.
         */
        double det()
        {
            return a * d - b * c;
        }

        /**
         * Returns null when the determinant is non-finite or below 1e-12 in magnitude. Callers
         * treat null as "cannot map pixels back".
         */
        Matrix inverse()
        {
            double det = det();
            if (Math.abs(det) < 1e-12 || !Double.isFinite(det))
                return null;
            return new Matrix(d / det, -b / det, -c / det, a / det,
                (c * f - d * e) / det, (b * e - a * f) / det);
        }
    }

    /**
     * Multiplies the functions left to right, so the last one listed acts first on points.
     * "translate(10) scale(2)" maps (1,1) to (12,2). Functions with the wrong argument count are
     * ignored and the rest still apply.
     */
    private static Matrix transform(String value)
    {
        Matrix result = Matrix.IDENTITY;
        if (value == null)
            return result;
        Matcher matcher = TRANSFORM.matcher(value);
        while (matcher.find())
        {
            double[] v = numbers(matcher.group(2));
            Matrix next = switch (matcher.group(1))
            {
                case "matrix" -> v.length == 6 ? new Matrix(v[0], v[1], v[2], v[3], v[4], v[5]) : null;
                case "translate" -> v.length >= 1 ? Matrix.translate(v[0], v.length > 1 ? v[1] : 0) : null;
                case "scale" -> v.length >= 1 ? new Matrix(v[0], 0, 0, v.length > 1 ? v[1] : v[0], 0, 0) : null;
                case "rotate" ->
                {
                    if (v.length < 1)
                        yield null;
                    double radians = Math.toRadians(v[0]);
                    Matrix rotation = new Matrix(Math.cos(radians), Math.sin(radians),
                        -Math.sin(radians), Math.cos(radians), 0, 0);
                    // Three-argument rotate(angle, cx, cy) rotates about (cx, cy) by moving that
                    // point to the origin, rotating, then moving it back.
                    yield v.length >= 3 ? Matrix.translate(v[1], v[2]).times(rotation)
                        .times(Matrix.translate(-v[1], -v[2])) : rotation;
                }
                case "skewX" -> v.length >= 1
                    ? new Matrix(1, 0, Math.tan(Math.toRadians(v[0])), 1, 0, 0) : null;
                case "skewY" -> v.length >= 1
                    ? new Matrix(1, Math.tan(Math.toRadians(v[0])), 0, 1, 0, 0) : null;
                default -> null;
            };
            if (next != null)
                result = result.times(next);
        }
        return result;
    }

    /**
     * Maps a viewBox into a viewport box. A leading "defer" is skipped and the alignment defaults
     * to xMidYMid meet. "none" scales each axis on its own. Otherwise meet uses the smaller scale
     * and slice the larger, and the leftover space is split according to the alignment.
     */
    private static Matrix viewBoxTransform(double[] viewBox, double viewportWidth,
        double viewportHeight, String aspect)
    {
        double sx = viewportWidth / viewBox[2];
        double sy = viewportHeight / viewBox[3];
        String[] tokens = aspect == null ? new String[0] : aspect.trim().split("\\s+");
        int index = tokens.length > 0 && tokens[0].equals("defer") ? 1 : 0;
        String align = tokens.length > index ? tokens[index] : "xMidYMid";
        if (align.equals("none"))
            return new Matrix(sx, 0, 0, sy, -viewBox[0] * sx, -viewBox[1] * sy);
        boolean slice = tokens.length > index + 1 && tokens[index + 1].equals("slice");
        double scale = slice ? Math.max(sx, sy) : Math.min(sx, sy);
        // For viewBox 0 0 100 50 in a 64x64 box with xMidYMid meet, the scale is min(0.64, 1.28) =
        // 0.64. The x offset is 0 and the y offset is (64 - 32) × 0.5 = 16.
        double ax = align.startsWith("xMin") ? 0 : align.startsWith("xMax") ? 1 : .5;
        double ay = align.endsWith("YMin") ? 0 : align.endsWith("YMax") ? 1 : .5;
        return new Matrix(scale, 0, 0, scale,
            -viewBox[0] * scale + (viewportWidth - viewBox[2] * scale) * ax,
            -viewBox[1] * scale + (viewportHeight - viewBox[3] * scale) * ay);
    }

    /**
     * Maps lower-case colour names to opaque ARGB values. It is filled by the static block below
     * and consulted last by color.
     */
    private static final Map<String, Integer> NAMED_COLORS = new HashMap<>();

    static
    {
        String[] names =
            ("black 000000 white ffffff red ff0000 green 008000 blue 0000ff "
            + "yellow ffff00 cyan 00ffff aqua 00ffff magenta ff00ff fuchsia ff00ff "
            + "gray 808080 grey 808080 silver c0c0c0 maroon 800000 olive 808000 "
            + "lime 00ff00 teal 008080 navy 000080 purple 800080 orange ffa500 "
            + "pink ffc0cb brown a52a2a gold ffd700 darkgray a9a9a9 darkgrey a9a9a9 "
            + "lightgray d3d3d3 lightgrey d3d3d3 darkred 8b0000 darkgreen 006400 "
            + "darkblue 00008b darkorange ff8c00 orangered ff4500 crimson dc143c "
            + "tomato ff6347 coral ff7f50 salmon fa8072 indigo 4b0082 violet ee82ee "
            + "turquoise 40e0d0 skyblue 87ceeb steelblue 4682b4 royalblue 4169e1 "
            + "dodgerblue 1e90ff deepskyblue 00bfff slategray 708090 slategrey 708090 "
            + "dimgray 696969 dimgrey 696969 whitesmoke f5f5f5 gainsboro dcdcdc "
            + "lightblue add8e6 lightgreen 90ee90 limegreen 32cd32 forestgreen 228b22 "
            + "seagreen 2e8b57 darkslategray 2f4f4f darkslategrey 2f4f4f midnightblue 191970 "
            + "hotpink ff69b4 deeppink ff1493 firebrick b22222 chocolate d2691e "
            + "tan d2b48c beige f5f5dc ivory fffff0 khaki f0e68c goldenrod daa520 "
            + "plum dda0dd orchid da70d6 lavender e6e6fa mediumpurple 9370db "
            + "cornflowerblue 6495ed cadetblue 5f9ea0 aquamarine 7fffd4 mintcream f5fffa "
            + "snow fffafa").split(" ");
        // Reads the table as name/hex pairs and ORs in full alpha, so every named colour is
        // opaque.
        for (int i = 0; i + 1 < names.length; i += 2)
            NAMED_COLORS.put(names[i], (int) (0xFF000000 | Long.parseLong(names[i + 1], 16)));
    }

    /**
     * Returns packed ARGB, or null when the text is not a recognised colour. Matching ignores case
     * and surrounding whitespace, and "transparent" is 0.
     */
    static Integer color(String value)
    {
        String text = value.trim().toLowerCase(Locale.ROOT);
        if (text.equals("transparent"))
            return 0;
        if (text.startsWith("#"))
        {
            String hex = text.substring(1);
            if (!hex.matches("[0-9a-f]+"))
                return null;
            // Three- and four-digit hex forms double each digit, so "#abc" becomes "aabbcc".
            if (hex.length() == 3 || hex.length() == 4)
            {
                StringBuilder expanded = new StringBuilder();
                for (char c : hex.toCharArray())
                    expanded.append(c).append(c);
                hex = expanded.toString();
            }
            if (hex.length() == 6)
                return 0xFF000000 | (int) Long.parseLong(hex, 16);
            // Eight-digit hex is read as RRGGBBAA and rotated into AARRGGBB. "#ff000080" becomes
            // 0x80ff0000.
            if (hex.length() == 8)
            {
                long rgba = Long.parseLong(hex, 16);
                return (int) (((rgba & 255) << 24) | (rgba >>> 8));
            }
            return null;
        }
        int open = text.indexOf('(');
        if (open > 0 && text.endsWith(")"))
        {
            String function = text.substring(0, open).trim();
            // Arguments may be separated by spaces, commas or slashes, so "rgb(255 0 0 / 50%)" and
            // "rgba(255,0,0,.5)" both give alpha 0.5. Fewer than three arguments yields null.
            String[] parts = text.substring(open + 1, text.length() - 1)
                .trim().split("[\\s,/]+");
            if (parts.length < 3)
                return null;
            double a = parts.length > 3 ? fraction(parts[3], 1) : 1;
            double r;
            double g;
            double b;
            if (function.equals("rgb") || function.equals("rgba"))
            {
                r = channel(parts[0]);
                g = channel(parts[1]);
                b = channel(parts[2]);
            }
            else if (function.equals("hsl") || function.equals("hsla"))
            {
                // Hue is wrapped into [0,360) and then scaled to [0,1). "-90deg" becomes 270,
                // which is 0.75.
                double h = ((number(parts[0].replace("deg", ""), 0) % 360) + 360) % 360 / 360;
                double s = fraction(parts[1], 0);
                double l = fraction(parts[2], 0);
                // Standard HSL-to-RGB: q and p are the upper and lower channel bounds, and each
                // channel samples hue at an offset of one third of a turn.
                double q = l < .5 ? l * (1 + s) : l + s - l * s;
                double p = 2 * l - q;
                r = hue(p, q, h + 1 / 3.0);
                g = hue(p, q, h);
                b = hue(p, q, h - 1 / 3.0);
            }
            else
                return null;
            return ((int) Math.round(a * 255) << 24)
                | ((int) Math.round(r * 255) << 16)
                | ((int) Math.round(g * 255) << 8)
                | (int) Math.round(b * 255);
        }
        return NAMED_COLORS.get(text);
    }

    /**
     * A percentage maps 100% to 1, and a plain number maps 255 to 1. "50%" gives 0.5 and "128"
     * gives about 0.502. The result is clamped to [0,1].
     */
    private static double channel(String value)
    {
        double result = value.endsWith("%")
            ? number(value.substring(0, value.length() - 1), 0) / 100
            : number(value, 0) / 255;
        return Math.max(0, Math.min(1, result));
    }

    /**
     * Wraps t into [0,1] and evaluates the piecewise-linear HSL channel ramp between p and q.
     */
    private static double hue(double p, double q, double t)
    {
        t = t < 0 ? t + 1 : t > 1 ? t - 1 : t;
        if (t < 1 / 6.0)
            return p + (q - p) * 6 * t;
        if (t < .5)
            return q;
        if (t < 2 / 3.0)
            return p + (q - p) * (2 / 3.0 - t) * 6;
        return p;
    }

    /**
     * paths holds device-space point arrays, closed is a parallel list of close flags, and bounds
     * is [minX, minY, maxX, maxY] in the element's user space, before its matrix. Those user-space
     * bounds are what objectBoundingBox paints and clips need.
     */
    private record Shape(List<double[]> paths, List<Boolean> closed, double[] bounds)
    {
    }

    /**
     * Splits path data and number lists. Whitespace and commas are separators, and numbers may run
     * together: "10-5" reads as 10 and -5, and "1.5.5" as 1.5 and .5.
     */
    private static final class PathTokenizer
    {
        private final String text;
        private int position;

        PathTokenizer(String text)
        {
            this.text = text;
        }

        private void skip()
        {
            while (position < text.length())
            {
                char c = text.charAt(position);
                if (Character.isWhitespace(c) || c == ',')
                    position++;
                else
                    break;
            }
        }

        boolean hasMore()
        {
            skip();
            return position < text.length();
        }

        boolean atCommand()
        {
            skip();
            return position < text.length() && "MmLlHhVvCcSsQqTtAaZz".indexOf(text.charAt(position)) >= 0;
        }

        char command()
        {
            skip();
            return text.charAt(position++);
        }

        /**
         * Arc flags are single characters, so packed forms such as "0 1 1" written as "011" parse
         * correctly. Anything other than 0 or 1 throws.
         */
        boolean flag()
        {
            skip();
            char c = position < text.length() ? text.charAt(position) : ' ';
            if (c == '0' || c == '1')
            {
                position++;
                return c == '1';
            }
            throw new IllegalArgumentException("Invalid arc flag");
        }

        /**
         * Scans an optional sign, digits, an optional fraction and an optional exponent. It throws
         * if no digit was seen or if the value overflows to infinity.
         */
        double number()
        {
            skip();
            int start = position;
            if (position < text.length() && (text.charAt(position) == '+' || text.charAt(position) == '-'))
                position++;
            boolean digits = false;
            while (position < text.length() && Character.isDigit(text.charAt(position)))
            {
                position++;
                digits = true;
            }
            if (position < text.length() && text.charAt(position) == '.')
            {
                position++;
                while (position < text.length() && Character.isDigit(text.charAt(position)))
                {
                    position++;
                    digits = true;
                }
            }
            if (!digits)
                throw new IllegalArgumentException("Expected a number");
            if (position < text.length() && (text.charAt(position) == 'e' || text.charAt(position) == 'E'))
            {
                int exponent = position++;
                if (position < text.length() && (text.charAt(position) == '+' || text.charAt(position) == '-'))
                    position++;
                int exponentDigits = position;
                while (position < text.length() && Character.isDigit(text.charAt(position)))
                    position++;
                // An "e" with no exponent digits is not consumed. "2e" reads as 2 and leaves the
                // "e" for the next token.
                if (position == exponentDigits)
                    position = exponent;
            }
            double value = Double.parseDouble(text.substring(start, position));
            if (Double.isFinite(value))
                return value;
            throw new IllegalArgumentException("Invalid number");
        }
    }

    /**
     * Flattens lines and curves into device-space point lists, one per subpath, while recording
     * user-space bounds. Callers must start with moveTo, or with a drawing command that begins at
     * the last start point, and finish with finish.
     */
    private final class PathBuilder
    {
        final Matrix matrix;
        /**
         * The average linear scale of the matrix. It turns user-space lengths into pixel lengths
         * when choosing how finely to subdivide curves.
         */
        final double scale;
        final List<double[]> paths = new ArrayList<>();
        final List<Boolean> closed = new ArrayList<>();
        final double[] bounds = { Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
            Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY };
        /**
         * Points of the subpath being built, stored as interleaved x,y in device space. count is
         * the number of points, not doubles.
         */
        double[] current = new double[32];
        int count;
        /**
         * Start point and last point in user coordinates. Curve commands begin from the last
         * point, and close returns to the start point.
         */
        double startX;
        double startY;
        double lastX;
        double lastY;

        PathBuilder(Matrix matrix)
        {
            this.matrix = matrix;
            scale = Math.sqrt(Math.abs(matrix.det()));
        }

        /**
         * Every vertex passes through here. It counts toward MAX_POINTS, updates the user-space
         * bounds, doubles the buffer when it is full, and stores the transformed point.
         */
        private void add(double x, double y) throws IOException
        {
            if (++points > MAX_POINTS)
                throw new IOException("SVG is too complex");
            bounds[0] = Math.min(bounds[0], x);
            bounds[1] = Math.min(bounds[1], y);
            bounds[2] = Math.max(bounds[2], x);
            bounds[3] = Math.max(bounds[3], y);
            if (count * 2 + 2 > current.length)
                current = Arrays.copyOf(current, current.length * 2);
            current[count * 2] = matrix.x(x, y);
            current[count * 2 + 1] = matrix.y(x, y);
            count++;
            lastX = x;
            lastY = y;
        }

        /**
         * Empty subpaths are not recorded. count resets in every case, so the next command starts
         * a fresh subpath.
         */
        private void flush(boolean close)
        {
            if (count > 0)
            {
                paths.add(Arrays.copyOf(current, count * 2));
                closed.add(close);
            }
            count = 0;
        }

        void moveTo(double x, double y) throws IOException
        {
            flush(false);
            startX = x;
            startY = y;
            add(x, y);
        }

        /**
         * After a close, count is 0, so a following drawing command restarts at the subpath start.
         * "M0 0 L10 0 Z L5 5" gives a second subpath from (0,0) to (5,5).
         */
        private void begin() throws IOException
        {
            if (count == 0)
                add(startX, startY);
        }

        void lineTo(double x, double y) throws IOException
        {
            begin();
            add(x, y);
        }

        /**
         * Sums the control-polygon length, turns it into pixels with scale, and uses
         * ceil(sqrt(2·length)) pieces, clamped to 1..128. A 50-pixel control polygon gives
         * sqrt(100) = 10 pieces.
         */
        private int segments(double... user)
        {
            double length = 0;
            for (int i = 2; i < user.length; i += 2)
                length += Math.hypot(user[i] - user[i - 2], user[i + 1] - user[i - 1]);
            return (int) Math.max(1, Math.min(128, Math.ceil(Math.sqrt(length * scale * 2))));
        }

        /**
         * Evaluates the cubic Bernstein form at t = i/n for i from 1 to n. t = 0 is skipped
         * because the start point is already in the list.
         */
        void cubicTo(double x1, double y1, double x2, double y2, double x, double y)
            throws IOException
        {
            begin();
            double x0 = lastX;
            double y0 = lastY;
            int n = segments(x0, y0, x1, y1, x2, y2, x, y);
            for (int i = 1; i <= n; i++)
            {
                double t = (double) i / n;
                double u = 1 - t;
                add(u * u * u * x0 + 3 * u * u * t * x1 + 3 * u * t * t * x2 + t * t * t * x,
                    u * u * u * y0 + 3 * u * u * t * y1 + 3 * u * t * t * y2 + t * t * t * y);
            }
        }

        void quadTo(double x1, double y1, double x, double y) throws IOException
        {
            begin();
            double x0 = lastX;
            double y0 = lastY;
            int n = segments(x0, y0, x1, y1, x, y);
            for (int i = 1; i <= n; i++)
            {
                double t = (double) i / n;
                double u = 1 - t;
                add(u * u * x0 + 2 * u * t * x1 + t * t * x,
                    u * u * y0 + 2 * u * t * y1 + t * t * y);
            }
        }

        /**
         * Converts an endpoint-form elliptical arc to a centre, start angle and sweep, then
         * samples it. Identical endpoints draw nothing, and a zero radius draws a straight line.
         */
        void arcTo(double rx, double ry, double rotation, boolean large, boolean sweep,
            double x, double y) throws IOException
        {
            begin();
            double x1 = lastX;
            double y1 = lastY;
            if (x1 == x && y1 == y)
                return;
            rx = Math.abs(rx);
            ry = Math.abs(ry);
            if (rx == 0 || ry == 0)
            {
                add(x, y);
                return;
            }
            double phi = Math.toRadians(rotation);
            double cos = Math.cos(phi);
            double sin = Math.sin(phi);
            double dx = (x1 - x) / 2;
            double dy = (y1 - y) / 2;
            double x1p = cos * dx + sin * dy;
            double y1p = -sin * dx + cos * dy;
            double lambda = x1p * x1p / (rx * rx) + y1p * y1p / (ry * ry);
            // Radii too small to reach the endpoint are scaled up uniformly. rx = ry = 1 between
            // points 4 apart gives lambda 4, so both radii become 2.
            if (lambda > 1)
            {
                rx *= Math.sqrt(lambda);
                ry *= Math.sqrt(lambda);
            }
            double numerator = rx * rx * ry * ry - rx * rx * y1p * y1p - ry * ry * x1p * x1p;
            double denominator = rx * rx * y1p * y1p + ry * ry * x1p * x1p;
            double coefficient = denominator == 0 ? 0 : Math.sqrt(Math.max(0, numerator / denominator));
            // Of the two possible centres, the sign flip picks the one that matches the large-arc
            // and sweep flags.
            if (large == sweep)
                coefficient = -coefficient;
            double cxp = coefficient * rx * y1p / ry;
            double cyp = -coefficient * ry * x1p / rx;
            double cx = cos * cxp - sin * cyp + (x1 + x) / 2;
            double cy = sin * cxp + cos * cyp + (y1 + y) / 2;
            double theta = angle(1, 0, (x1p - cxp) / rx, (y1p - cyp) / ry);
            double delta = angle((x1p - cxp) / rx, (y1p - cyp) / ry,
                (-x1p - cxp) / rx, (-y1p - cyp) / ry);
            // The sweep is forced negative for sweep=0 and positive for sweep=1, wrapping by a
            // full turn when needed.
            if (!sweep && delta > 0)
                delta -= 2 * Math.PI;
            else if (sweep && delta < 0)
                delta += 2 * Math.PI;
            double radius = Math.max(rx, ry) * scale;
            // The step angle keeps each chord within 0.1 pixel of the true arc, using 2·acos(1 -
            // 0.1/r). Arcs under a quarter pixel in radius use quarter turns.
            double step = radius > .25 ? 2 * Math.acos(Math.max(-1, 1 - .1 / radius)) : Math.PI / 2;
            int n = (int) Math.max(1, Math.min(256, Math.ceil(Math.abs(delta) / step)));
            // Interior points are sampled here and the exact endpoint is added afterwards, so the
            // arc ends exactly on (x, y) without rounding drift.
            for (int i = 1; i < n; i++)
            {
                double t = theta + delta * i / n;
                add(cx + rx * Math.cos(t) * cos - ry * Math.sin(t) * sin,
                    cy + rx * Math.cos(t) * sin + ry * Math.sin(t) * cos);
            }
            add(x, y);
        }

        /**
         * Closing moves the last point back to the start, so a following curve or relative command
         * continues from there.
         */
        void close()
        {
            if (count > 0)
            {
                lastX = startX;
                lastY = startY;
            }
            flush(true);
        }

        /**
         * Returns null when nothing was drawn, which callers treat as "no shape".
         */
        Shape finish()
        {
            flush(false);
            return paths.isEmpty() ? null : new Shape(paths, closed, bounds);
        }
    }

    /**
     * Colour source queried with device-pixel centre coordinates, returning straight
     * (non-premultiplied) ARGB.
     */
    private interface Paint
    {
        int argb(double x, double y);
    }

    /**
     * Signed angle from vector u to vector v, in the range -π to π, taken from the cross and dot
     * products.
     */
    private static double angle(double ux, double uy, double vx, double vy)
    {
        return Math.atan2(ux * vy - uy * vx, ux * vx + uy * vy);
    }

    /**
     * Builds device-space geometry for a basic shape or path. It returns null for a singular
     * matrix, invalid dimensions, unknown element names or empty geometry.
     */
    private Shape shape(Element element, Matrix matrix) throws IOException
    {
        if (!Double.isFinite(matrix.det()) || Math.abs(matrix.det()) < 1e-12)
            return null;
        PathBuilder path = new PathBuilder(matrix);
        // Reference for percentage radii on circles: the normalized diagonal of the root viewport.
        double diagonal = Math.sqrt((viewportWidth * viewportWidth
            + viewportHeight * viewportHeight) / 2);
        switch (element.getName())
        {
            case "path" -> path(element.getAttributeValue("d", ""), path);
            case "rect" ->
            {
                double x = length(element.getAttributeValue("x"), viewportWidth, 0);
                double y = length(element.getAttributeValue("y"), viewportHeight, 0);
                double w = length(element.getAttributeValue("width"), viewportWidth, 0);
                double h = length(element.getAttributeValue("height"), viewportHeight, 0);
                if (w <= 0 || h <= 0)
                    return null;
                // A missing rx or ry copies the other one, and both are clamped to half the box.
                // With only rx="5" on a 20x6 rect, rx is 5 and ry becomes min(5, 3) = 3.
                double rx = length(element.getAttributeValue("rx"), viewportWidth, -1);
                double ry = length(element.getAttributeValue("ry"), viewportHeight, -1);
                if (rx < 0)
                    rx = Math.max(0, ry);
                if (ry < 0)
                    ry = rx;
                rx = Math.min(rx, w / 2);
                ry = Math.min(ry, h / 2);
                if (rx == 0 || ry == 0)
                {
                    path.moveTo(x, y);
                    path.lineTo(x + w, y);
                    path.lineTo(x + w, y + h);
                    path.lineTo(x, y + h);
                }
                else
                {
                    // The standard cubic control factor for approximating a quarter ellipse.
                    // Corners are drawn clockwise starting from the top edge.
                    double k = 0.5522847498;
                    path.moveTo(x + rx, y);
                    path.lineTo(x + w - rx, y);
                    path.cubicTo(x + w - rx + k * rx, y, x + w, y + ry - k * ry, x + w, y + ry);
                    path.lineTo(x + w, y + h - ry);
                    path.cubicTo(x + w, y + h - ry + k * ry, x + w - rx + k * rx, y + h, x + w - rx, y + h);
                    path.lineTo(x + rx, y + h);
                    path.cubicTo(x + rx - k * rx, y + h, x, y + h - ry + k * ry, x, y + h - ry);
                    path.lineTo(x, y + ry);
                    path.cubicTo(x, y + ry - k * ry, x + rx - k * rx, y, x + rx, y);
                }
                path.close();
            }
            case "circle", "ellipse" ->
            {
                double cx = length(element.getAttributeValue("cx"), viewportWidth, 0);
                double cy = length(element.getAttributeValue("cy"), viewportHeight, 0);
                double rx;
                double ry;
                if (element.getName().equals("circle"))
                {
                    rx = length(element.getAttributeValue("r"), diagonal, 0);
                    ry = rx;
                }
                else
                {
                    rx = length(element.getAttributeValue("rx"), viewportWidth, -1);
                    ry = length(element.getAttributeValue("ry"), viewportHeight, -1);
                    if (rx < 0)
                        rx = ry;
                    if (ry < 0)
                        ry = rx;
                }
                if (rx <= 0 || ry <= 0)
                    return null;
                ellipse(path, cx, cy, rx, ry);
            }
            // A line is a two-point open path. rasterize needs at least three points, so it is
            // never filled, but it can be stroked.
            case "line" ->
            {
                path.moveTo(length(element.getAttributeValue("x1"), viewportWidth, 0),
                    length(element.getAttributeValue("y1"), viewportHeight, 0));
                path.lineTo(length(element.getAttributeValue("x2"), viewportWidth, 0),
                    length(element.getAttributeValue("y2"), viewportHeight, 0));
            }
            case "polyline", "polygon" ->
            {
                double[] values = numbers(element.getAttributeValue("points"));
                // Points are read in pairs, and a trailing odd number is ignored. Only polygon
                // closes the path.
                for (int i = 0; i + 1 < values.length; i += 2)
                    if (i == 0)
                        path.moveTo(values[0], values[1]);
                    else
                        path.lineTo(values[i], values[i + 1]);
                if (element.getName().equals("polygon"))
                    path.close();
            }
            default ->
            {
                return null;
            }
        }
        return path.finish();
    }

    private static void ellipse(PathBuilder path, double cx, double cy,
        double rx, double ry) throws IOException
    {
        double k = 0.5522847498;
        path.moveTo(cx + rx, cy);
        path.cubicTo(cx + rx, cy + k * ry, cx + k * rx, cy + ry, cx, cy + ry);
        path.cubicTo(cx - k * rx, cy + ry, cx - rx, cy + k * ry, cx - rx, cy);
        path.cubicTo(cx - rx, cy - k * ry, cx - k * rx, cy - ry, cx, cy - ry);
        path.cubicTo(cx + k * rx, cy - ry, cx + rx, cy - k * ry, cx + rx, cy);
        path.close();
    }

    /**
     * Interprets SVG path data into the builder. A parse error or a stray token ends
     * interpretation, and the segments already added are kept.
     */
    private static void path(String data, PathBuilder path) throws IOException
    {
        PathTokenizer tokens = new PathTokenizer(data);
        char command = 0;
        char previous = 0;
        double x = 0;
        double y = 0;
        double controlX = 0;
        double controlY = 0;
        try
        {
            while (tokens.hasMore())
            {
                // Numbers with no new command letter repeat the previous command. Data that starts
                // without a command, or numbers following Z, end parsing.
                if (tokens.atCommand())
                    command = tokens.command();
                else if (command == 0 || Character.toUpperCase(command) == 'Z')
                    return;
                boolean relative = Character.isLowerCase(command);
                double ox = relative ? x : 0;
                double oy = relative ? y : 0;
                char upper = Character.toUpperCase(command);
                switch (upper)
                {
                    case 'M' ->
                    {
                        x = ox + tokens.number();
                        y = oy + tokens.number();
                        path.moveTo(x, y);
                        // Extra coordinate pairs after a moveto are treated as lineto pairs,
                        // relative if the moveto was relative.
                        command = relative ? 'l' : 'L';
                    }
                    case 'L' ->
                    {
                        x = ox + tokens.number();
                        y = oy + tokens.number();
                        path.lineTo(x, y);
                    }
                    case 'H' ->
                    {
                        x = ox + tokens.number();
                        path.lineTo(x, y);
                    }
                    case 'V' ->
                    {
                        y = oy + tokens.number();
                        path.lineTo(x, y);
                    }
                    case 'C', 'S' ->
                    {
                        double x1;
                        double y1;
                        if (upper == 'C')
                        {
                            x1 = ox + tokens.number();
                            y1 = oy + tokens.number();
                        }
                        else
                        {
                            // S reflects the previous cubic's second control point about the
                            // current point. If the previous command was not C or S, the first
                            // control point is the current point.
                            x1 = previous == 'C' || previous == 'S' ? 2 * x - controlX : x;
                            y1 = previous == 'C' || previous == 'S' ? 2 * y - controlY : y;
                        }
                        controlX = ox + tokens.number();
                        controlY = oy + tokens.number();
                        x = ox + tokens.number();
                        y = oy + tokens.number();
                        path.cubicTo(x1, y1, controlX, controlY, x, y);
                    }
                    case 'Q', 'T' ->
                    {
                        if (upper == 'Q')
                        {
                            controlX = ox + tokens.number();
                            controlY = oy + tokens.number();
                        }
                        else
                        {
                            // T reflects the previous quadratic control point the same way.
                            // controlX and controlY hold the last control point for both curve
                            // families.
                            controlX = previous == 'Q' || previous == 'T' ? 2 * x - controlX : x;
                            controlY = previous == 'Q' || previous == 'T' ? 2 * y - controlY : y;
                        }
                        x = ox + tokens.number();
                        y = oy + tokens.number();
                        path.quadTo(controlX, controlY, x, y);
                    }
                    case 'A' ->
                    {
                        // Arc radii and rotation are never offset by the current point. Only the
                        // endpoint honours relative mode.
                        double rx = tokens.number();
                        double ry = tokens.number();
                        double rotation = tokens.number();
                        boolean large = tokens.flag();
                        boolean sweep = tokens.flag();
                        x = ox + tokens.number();
                        y = oy + tokens.number();
                        path.arcTo(rx, ry, rotation, large, sweep, x, y);
                    }
                    case 'Z' ->
                    {
                        path.close();
                        // Z moves the current point back to the subpath start, so a relative
                        // command after it is measured from there.
                        x = path.startX;
                        y = path.startY;
                    }
                    default ->
                    {
                        return;
                    }
                }
                previous = upper;
            }
        }
        catch (IllegalArgumentException | IndexOutOfBoundsException exception)
        {
            return;
        }
    }

    /**
     * Scales the colour's alpha by the clamped opacity and returns null when the result rounds to
     * 0. An opaque colour at 0.5 gets alpha 128.
     */
    private static Paint solid(int argb, double opacity)
    {
        int a = (int) Math.round((argb >>> 24) * Math.max(0, Math.min(1, opacity)));
        if (a == 0)
            return null;
        int color = (a << 24) | (argb & 0xFFFFFF);
        return (x, y) -> color;
    }

    /**
     * Resolves a fill or stroke value into a Paint, or null when nothing should be drawn.
     * Unrecognised colour text paints black.
     */
    private Paint paint(String value, Style style, double opacity, Matrix matrix,
        double[] bounds)
    {
        String text = value.trim();
        if (text.isEmpty() || text.equalsIgnoreCase("none") || opacity <= 0)
            return null;
        // "url(#g) red" paints the gradient g when it exists. Otherwise it paints the fallback
        // after the bracket, and with no fallback it paints nothing.
        if (text.regionMatches(true, 0, "url(", 0, 4))
        {
            int end = text.indexOf(')');
            if (end < 0)
                return null;
            Element target = reference(text.substring(0, end + 1));
            String fallback = text.substring(end + 1).trim();
            if (target != null && (target.getName().equals("linearGradient")
                || target.getName().equals("radialGradient")))
                return gradient(target, opacity, matrix, bounds);
            return fallback.isEmpty() ? null : paint(fallback, style, opacity, matrix, bounds);
        }
        // currentColor takes the colour property inherited through Style.
        Integer color = text.equalsIgnoreCase("currentcolor")
            ? color(style.color) : color(text);
        return solid(color == null ? 0xFF000000 : color, opacity);
    }

    /**
     * Builds a linear or radial gradient Paint. The href chain is followed through up to eight
     * distinct gradient elements. Stops come from the first element in the chain that has any, and
     * each attribute comes from the first element that sets it.
     */
    private Paint gradient(Element gradient, double opacity, Matrix matrix, double[] bounds)
    {
        List<Element> chain = new ArrayList<>();
        for (Element element = gradient;
            element != null && chain.size() < 8 && !chain.contains(element)
            && element.getName().endsWith("Gradient");
            element = reference(href(element)))
            chain.add(element);
        List<Element> stops = List.of();
        for (Element element : chain)
        {
            List<Element> found = element.getChildren().stream()
                .filter(child -> child.getName().equals("stop") && isSvg(child))
                .toList();
            if (!found.isEmpty())
            {
                stops = found;
                break;
            }
        }
        if (stops.isEmpty())
            return null;
        double[] offsets = new double[stops.size()];
        int[] colors = new int[stops.size()];
        double previous = 0;
        for (int i = 0; i < stops.size(); i++)
        {
            Element stop = stops.get(i);
            Map<String, String> declarations = declarations(stop);
            // Offsets never decrease: a stop at 0.2 after one at 0.5 is moved to 0.5, giving a
            // hard colour change.
            offsets[i] = previous = Math.max(previous,
                fraction(stop.getAttributeValue("offset", "0"), 0));
            Integer color = color(declarations.getOrDefault("stop-color", "black"));
            int argb = color == null ? 0xFF000000 : color;
            // Stop alpha combines the colour's own alpha, stop-opacity and the paint opacity,
            // clamped to 0..255.
            double a = (argb >>> 24)
                * fraction(declarations.getOrDefault("stop-opacity", "1"), 1)
                * opacity;
            colors[i] = ((int) Math.round(Math.max(0, Math.min(255, a))) << 24)
                | (argb & 0xFFFFFF);
        }
        int last = colors[colors.length - 1];
        // The last stop's colour serves as the fallback for degenerate gradients. A single stop is
        // a solid fill, and a fully transparent last stop yields null.
        Paint lastColor = last >>> 24 == 0 ? null : (x, y) -> last;
        if (stops.size() == 1)
            return lastColor;
        Function<String, String> attribute = name -> chain.stream()
            .map(element -> element.getAttributeValue(name)).filter(Objects::nonNull)
            .findFirst().orElse(null);
        // Units default to objectBoundingBox, which maps the unit square onto the shape's
        // user-space bounds. A shape with zero width or height gets no paint.
        boolean boundingBox = !"userSpaceOnUse".equals(attribute.apply("gradientUnits"));
        Matrix gradientMatrix = matrix;
        if (boundingBox)
        {
            double w = bounds[2] - bounds[0];
            double h = bounds[3] - bounds[1];
            if (!(w > 0) || !(h > 0))
                return null;
            gradientMatrix = gradientMatrix.times(new Matrix(w, 0, 0, h, bounds[0], bounds[1]));
        }
        // The inverse maps each device pixel back into gradient space, so evaluation needs only a
        // projection or a distance. A singular mapping falls back to the last colour.
        Matrix inverse = gradientMatrix.times(transform(attribute.apply("gradientTransform"))).inverse();
        if (inverse == null)
            return lastColor;
        String spread = attribute.apply("spreadMethod");
        double diagonal = Math.sqrt((viewportWidth * viewportWidth
            + viewportHeight * viewportHeight) / 2);
        if (gradient.getName().equals("linearGradient"))
        {
            // The default vector runs from 0% to 100% along x. t is the projection of the point
            // onto (dx, dy), divided by the squared length, so x1 gives 0 and x2 gives 1.
            double x1 = coordinate(attribute.apply("x1"), "0%", boundingBox, viewportWidth);
            double y1 = coordinate(attribute.apply("y1"), "0%", boundingBox, viewportHeight);
            double x2 = coordinate(attribute.apply("x2"), "100%", boundingBox, viewportWidth);
            double y2 = coordinate(attribute.apply("y2"), "0%", boundingBox, viewportHeight);
            double dx = x2 - x1;
            double dy = y2 - y1;
            double squared = dx * dx + dy * dy;
            if (squared == 0)
                return lastColor;
            return (x, y) ->
            {
                double px = inverse.x(x, y);
                double py = inverse.y(x, y);
                return sample(offsets, colors,
                    spread(((px - x1) * dx + (py - y1) * dy) / squared, spread));
            };
        }
        // Radial gradients measure distance from (cx, cy) divided by r. They default to a centre
        // of 50% and a radius of 50%.
        double cx = coordinate(attribute.apply("cx"), "50%", boundingBox, viewportWidth);
        double cy = coordinate(attribute.apply("cy"), "50%", boundingBox, viewportHeight);
        double r = coordinate(attribute.apply("r"), "50%", boundingBox, diagonal);
        if (r <= 0)
            return lastColor;
        return (x, y) -> sample(offsets, colors,
            spread(Math.hypot(inverse.x(x, y) - cx, inverse.y(x, y) - cy) / r, spread));
    }

    /**
     * In bounding-box mode, values are fractions of the box: "50%" and ".5" both give 0.5. In user
     * space they are lengths, with percentages resolved against reference.
     */
    private static double coordinate(String value, String fallback,
        boolean boundingBox, double reference)
    {
        String text = value == null ? fallback : value.trim();
        if (boundingBox)
            return text.endsWith("%")
                ? number(text.substring(0, text.length() - 1), 0) / 100
                : number(text, 0);
        return length(text, reference, 0);
    }

    /**
     * pad clamps t to [0,1], repeat keeps the fractional part, and reflect folds t into a triangle
     * wave. For t = 1.3, repeat gives 0.3 and reflect gives 0.7.
     */
    private static double spread(double t, String method)
    {
        if ("repeat".equals(method))
            return t - Math.floor(t);
        if ("reflect".equals(method))
        {
            double period = t - 2 * Math.floor(t / 2);
            return period > 1 ? 2 - period : period;
        }
        return Math.max(0, Math.min(1, t));
    }

    /**
     * Interpolates each ARGB byte, alpha included, linearly between the two stops around t. Values
     * below the first offset or above the last take that stop's colour, and equal offsets jump
     * straight to the later colour.
     */
    private static int sample(double[] offsets, int[] colors, double t)
    {
        if (t <= offsets[0])
            return colors[0];
        for (int i = 1; i < offsets.length; i++)
        {
            if (t <= offsets[i])
            {
                double span = offsets[i] - offsets[i - 1];
                double f = span <= 0 ? 1 : (t - offsets[i - 1]) / span;
                int a = colors[i - 1];
                int b = colors[i];
                int result = 0;
                for (int shift = 0; shift <= 24; shift += 8)
                {
                    int ca = (a >>> shift) & 255;
                    int cb = (b >>> shift) & 255;
                    result |= (int) Math.round(ca + (cb - ca) * f) << shift;
                }
                return result;
            }
        }
        return colors[colors.length - 1];
    }

    /**
     * Returns a per-pixel mask in [0,1], or the parent mask when there is no usable clip-path.
     * Children of the clipPath are unioned by maximum, then the result is intersected with the
     * parent by multiplication.
     */
    private float[] clip(Map<String, String> declarations, Matrix matrix,
        double[] bounds, float[] parent) throws IOException
    {
        String value = declarations.get("clip-path");
        if (value == null || value.equalsIgnoreCase("none"))
            return parent;
        Element clipPath = reference(value);
        if (clipPath == null || !clipPath.getName().equals("clipPath"))
            return parent;
        Matrix clipMatrix = matrix.times(transform(clipPath.getAttributeValue("transform")));
        float[] mask = new float[width * height];
        // objectBoundingBox units need shape bounds. Without them the parent is kept, and with a
        // zero-sized box an all-zero mask hides the element entirely.
        if ("objectBoundingBox".equals(clipPath.getAttributeValue("clipPathUnits")))
        {
            if (bounds == null)
                return parent;
            double w = bounds[2] - bounds[0];
            double h = bounds[3] - bounds[1];
            if (!(w > 0) || !(h > 0))
                return mask;
            clipMatrix = clipMatrix.times(new Matrix(w, 0, 0, h, bounds[0], bounds[1]));
        }
        // The clipPath's own declarations seed the style, so a clip-rule set on the clipPath
        // reaches its children.
        Style style = apply(new Style(), declarations(clipPath));
        for (Element child : clipPath.getChildren())
            addClipShape(child, clipMatrix, style, mask, 0);
        if (parent != null)
            for (int i = 0; i < mask.length; i++)
                mask[i] *= parent[i];
        return mask;
    }

    /**
     * Adds coverage from one clipPath child. use is followed up to MAX_USE_DEPTH, and the
     * remaining elements count only when shape can build geometry for them.
     */
    private void addClipShape(Element element, Matrix matrix, Style parentStyle,
        float[] mask, int depth) throws IOException
    {
        if (!isSvg(element))
            return;
        Map<String, String> declarations = declarations(element);
        if ("none".equals(declarations.get("display")))
            return;
        Style style = apply(parentStyle, declarations);
        Matrix childMatrix = matrix.times(transform(element.getAttributeValue("transform")));
        if (element.getName().equals("use"))
        {
            Element target = reference(href(element));
            if (target != null && depth < MAX_USE_DEPTH)
                addClipShape(target, childMatrix.times(Matrix.translate(
                    length(element.getAttributeValue("x"), viewportWidth, 0),
                    length(element.getAttributeValue("y"), viewportHeight, 0))),
                    style, mask, depth + 1);
            return;
        }
        Shape shape = shape(element, childMatrix);
        if (shape == null || !style.visible)
            return;
        // The clip-rule chooses even-odd or nonzero filling, and the clip's own fill and stroke
        // are not used.
        float[] coverage = rasterize(shape.paths(), style.clipEvenOdd);
        if (coverage != null)
            for (int i = 0; i < mask.length; i++)
                mask[i] = Math.max(mask[i], coverage[i]);
    }

    /**
     * Records a stroke piece and counts its points toward MAX_POINTS. Negative signed area
     * reverses the vertex order, so every piece winds the same way and overlapping pieces add
     * under nonzero filling instead of cancelling.
     */
    private void polygon(List<double[]> polygons, double... xy) throws IOException
    {
        points += xy.length / 2;
        if (points > MAX_POINTS)
            throw new IOException("SVG is too complex");
        double area = 0;
        int n = xy.length / 2;
        for (int i = 0; i < n; i++)
        {
            int j = (i + 1) % n;
            area += xy[2 * i] * xy[2 * j + 1] - xy[2 * j] * xy[2 * i + 1];
        }
        if (area < 0)
            for (int i = 0, j = n - 1; i < j; i++, j--)
            {
                double x = xy[2 * i];
                double y = xy[2 * i + 1];
                xy[2 * i] = xy[2 * j];
                xy[2 * i + 1] = xy[2 * j + 1];
                xy[2 * j] = x;
                xy[2 * j + 1] = y;
            }
        polygons.add(xy);
    }

    private void circle(List<double[]> polygons, double cx, double cy,
        double r) throws IOException
    {
        // The number of sides follows the circumference in pixels, clamped to 8..96. A radius of 3
        // gives ceil(18.85) = 19 sides.
        int n = (int) Math.max(8, Math.min(96, Math.ceil(2 * Math.PI * r)));
        double[] xy = new double[n * 2];
        for (int i = 0; i < n; i++)
        {
            double t = 2 * Math.PI * i / n;
            xy[2 * i] = cx + r * Math.cos(t);
            xy[2 * i + 1] = cy + r * Math.sin(t);
        }
        polygon(polygons, xy);
    }

    /**
     * Builds the outline of each subpath as polygons in device space: one quad per segment, wedges
     * or discs at joins, and caps at open ends. The width is already in pixels.
     */
    private List<double[]> stroke(Shape shape, double width, Style style) throws IOException
    {
        double half = width / 2;
        List<double[]> polygons = new ArrayList<>();
        for (int p = 0; p < shape.paths().size(); p++)
        {
            double[] raw = shape.paths().get(p);
            boolean closed = shape.closed().get(p);
            double[] pts = new double[raw.length];
            int n = 0;
            // Consecutive duplicate points are dropped so that no segment has zero length and no
            // join receives an undefined direction.
            for (int i = 0; i < raw.length; i += 2)
                if (n <= 0 || !(Math.abs(raw[i] - pts[2 * n - 2]) < 1e-9)
                    || !(Math.abs(raw[i + 1] - pts[2 * n - 1]) < 1e-9))
                {
                    pts[2 * n] = raw[i];
                    pts[2 * n + 1] = raw[i + 1];
                    n++;
                }
            // A closed path whose last point repeats its first loses that duplicate, so the
            // closing segment is not drawn twice.
            if (closed && n > 1 && Math.abs(pts[0] - pts[2 * n - 2]) < 1e-9
                && Math.abs(pts[1] - pts[2 * n - 1]) < 1e-9)
                n--;
            // A subpath that reduces to one point draws a dot for round or square caps and nothing
            // for butt caps.
            if (n == 1)
            {
                if (style.lineCap.equals("round"))
                    circle(polygons, pts[0], pts[1], half);
                else if (style.lineCap.equals("square"))
                    polygon(polygons, pts[0] - half, pts[1] - half,
                        pts[0] + half, pts[1] - half, pts[0] + half, pts[1] + half,
                        pts[0] - half, pts[1] + half);
                continue;
            }
            int segments = closed ? n : n - 1;
            for (int s = 0; s < segments; s++)
            {
                int a = s;
                int b = (s + 1) % n;
                double dx = pts[2 * b] - pts[2 * a];
                double dy = pts[2 * b + 1] - pts[2 * a + 1];
                double length = Math.hypot(dx, dy);
                // The unit normal is scaled to half the width, and the quad spans both sides of
                // the segment.
                double nx = -dy / length * half;
                double ny = dx / length * half;
                polygon(polygons,
                    pts[2 * a] + nx, pts[2 * a + 1] + ny,
                    pts[2 * b] + nx, pts[2 * b + 1] + ny,
                    pts[2 * b] - nx, pts[2 * b + 1] - ny,
                    pts[2 * a] - nx, pts[2 * a + 1] - ny);
            }
            // Joins go at interior vertices of open paths and at every vertex of closed paths,
            // with indices wrapping around.
            for (int i = closed ? 0 : 1; i < (closed ? n : n - 1); i++)
                join(polygons, pts, (i - 1 + n) % n, i, (i + 1) % n, half, style);
            if (!closed)
            {
                // Each cap receives the outward direction at its end: from the second point to the
                // first at the start, and from the next-to-last point to the last at the end.
                cap(polygons, pts[0], pts[1], pts[0] - pts[2], pts[1] - pts[3],
                    half, style.lineCap);
                cap(polygons, pts[2 * n - 2], pts[2 * n - 1],
                    pts[2 * n - 2] - pts[2 * n - 4], pts[2 * n - 1] - pts[2 * n - 3],
                    half, style.lineCap);
            }
        }
        return polygons;
    }

    /**
     * Round joins are discs. Other joins fill the outer gap with a bevel triangle, and miter joins
     * add a tip when the limit allows. Collinear segments need no join.
     */
    private void join(List<double[]> polygons, double[] pts, int previous, int vertex,
        int next, double half, Style style) throws IOException
    {
        double x = pts[2 * vertex];
        double y = pts[2 * vertex + 1];
        if (style.lineJoin.equals("round"))
        {
            circle(polygons, x, y, half);
            return;
        }
        double dx1 = x - pts[2 * previous];
        double dy1 = y - pts[2 * previous + 1];
        double dx2 = pts[2 * next] - x;
        double dy2 = pts[2 * next + 1] - y;
        double length1 = Math.hypot(dx1, dy1);
        double length2 = Math.hypot(dx2, dy2);
        dx1 /= length1; dy1 /= length1; dx2 /= length2; dy2 /= length2;
        double cross = dx1 * dy2 - dy1 * dx2;
        if (Math.abs(cross) < 1e-9)
            return;
        // The sign of the cross product gives the turn direction, and side flips the normals to
        // the outer side of the corner.
        double side = cross > 0 ? -1 : 1;
        double n1x = -dy1 * side, n1y = dx1 * side;
        double n2x = -dy2 * side, n2y = dx2 * side;
        double ax = x + n1x * half, ay = y + n1y * half;
        double bx = x + n2x * half, by = y + n2y * half;
        polygon(polygons, x, y, ax, ay, bx, by);
        if (style.lineJoin.startsWith("miter") || style.lineJoin.equals("arcs"))
        {
            double mx = n1x + n2x;
            double my = n1y + n2y;
            double length = Math.hypot(mx, my);
            if (length < 1e-9)
                return;
            mx /= length;
            my /= length;
            // cosHalf is the cosine of half the angle between the normals, and 1/cosHalf is the
            // miter-to-width ratio. A right-angle turn gives about 1.414, under the default limit
            // of 4, so the tip is drawn.
            double cosHalf = mx * n1x + my * n1y;
            if (cosHalf > 1e-6 && 1 / cosHalf <= style.miterLimit)
                polygon(polygons, x, y, ax, ay,
                    x + mx * half / cosHalf, y + my * half / cosHalf, bx, by);
        }
    }

    /**
     * Butt caps add nothing. A square cap extends the stroke by half its width past the end point,
     * and a round cap adds a disc.
     */
    private void cap(List<double[]> polygons, double x, double y, double dx, double dy,
        double half, String cap) throws IOException
    {
        double length = Math.hypot(dx, dy);
        if (length == 0)
            return;
        dx /= length;
        dy /= length;
        if (cap.equals("round"))
            circle(polygons, x, y, half);
        else if (cap.equals("square"))
        {
            double nx = -dy * half;
            double ny = dx * half;
            polygon(polygons, x + nx, y + ny, x + nx + dx * half, y + ny + dy * half,
                x - nx + dx * half, y - ny + dy * half, x - nx, y - ny);
        }
    }

    /**
     * Scanline fill at subsample resolution. Each polygon is treated as closed, and each subsample
     * row is crossed at its centre. Returns per-pixel coverage in [0,1], or null when nothing is
     * covered.
     */
    private float[] rasterize(List<double[]> polygons, boolean evenOdd)
    {
        int sampleWidth = width * SUBSAMPLES;
        int sampleHeight = height * SUBSAMPLES;
        int edgeCount = 0;
        // Polygons with fewer than three points are skipped, so two-point paths contribute
        // nothing.
        for (double[] polygon : polygons)
            if (polygon.length >= 6)
                edgeCount += polygon.length / 2;
        if (edgeCount == 0)
            return null;
        double[] topX = new double[edgeCount];
        double[] topY = new double[edgeCount];
        double[] bottomY = new double[edgeCount];
        double[] slope = new double[edgeCount];
        int[] direction = new int[edgeCount];
        int edges = 0;
        double minimumY = Double.POSITIVE_INFINITY;
        double maximumY = Double.NEGATIVE_INFINITY;
        for (double[] polygon : polygons)
        {
            int n = polygon.length / 2;
            if (n < 3)
                continue;
            for (int i = 0; i < n; i++)
            {
                int j = (i + 1) % n;
                double x0 = polygon[2 * i] * SUBSAMPLES;
                double y0 = polygon[2 * i + 1] * SUBSAMPLES;
                double x1 = polygon[2 * j] * SUBSAMPLES;
                double y1 = polygon[2 * j + 1] * SUBSAMPLES;
                // Horizontal edges never cross a row centre, and non-finite edges are discarded.
                if (y0 == y1 || !Double.isFinite(x0 + y0 + x1 + y1))
                    continue;
                // Edges are stored top-down, with direction +1 for edges that originally ran
                // downward and -1 for upward ones. This keeps the winding sign.
                int dir = 1;
                if (y0 > y1)
                {
                    double swap = x0; x0 = x1; x1 = swap;
                    swap = y0; y0 = y1; y1 = swap;
                    dir = -1;
                }
                topX[edges] = x0;
                topY[edges] = y0;
                bottomY[edges] = y1;
                slope[edges] = (x1 - x0) / (y1 - y0);
                direction[edges] = dir;
                minimumY = Math.min(minimumY, y0);
                maximumY = Math.max(maximumY, y1);
                edges++;
            }
        }
        if (edges == 0)
            return null;

        Integer[] order = new Integer[edges];
        for (int i = 0; i < edges; i++)
            order[i] = i;
        // Edges enter the active list in order of their top y.
        Arrays.sort(order, Comparator.comparingDouble(i -> topY[i]));

        int[] counts = new int[width * height];
        int[] active = new int[edges];
        int activeCount = 0;
        long[] crossings = new long[16];
        int next = 0;
        int firstRow = (int) Math.max(0, Math.floor(minimumY));
        int lastRow = (int) Math.min(sampleHeight, Math.ceil(maximumY));
        boolean covered = false;

        for (int row = firstRow; row < lastRow; row++)
        {
            double center = row + 0.5;
            // An edge is active while topY ≤ centre < bottomY. The half-open range counts a vertex
            // shared by two edges once.
            while (next < edges && topY[order[next]] <= center)
                active[activeCount++] = order[next++];
            int crossingCount = 0;
            int kept = 0;
            for (int k = 0; k < activeCount; k++)
            {
                int edge = active[k];
                if (bottomY[edge] <= center)
                    continue;
                active[kept++] = edge;
                double x = topX[edge] + (center - topY[edge]) * slope[edge];
                // Clamping keeps x within two subsamples of the raster, which keeps x + 4 positive
                // and within the fixed-point encoding.
                x = Math.max(-2, Math.min(sampleWidth + 2, x));
                if (crossingCount == crossings.length)
                    crossings = Arrays.copyOf(crossings, crossings.length * 2);
                // Fixed-point x position with the edge direction in the lowest bit
                crossings[crossingCount++] = (Math.round((x + 4) * 1024) << 1)
                    | (direction[edge] > 0 ? 1 : 0);
            }
            activeCount = kept;
            if (crossingCount < 2)
                continue;
            // Sorting the encoded longs orders crossings by x. The direction bit only breaks ties.
            Arrays.sort(crossings, 0, crossingCount);
            int winding = 0;
            int rowOffset = row / SUBSAMPLES * width;

            for (int k = 0; k < crossingCount - 1; k++)
            {
                winding += (crossings[k] & 1) == 1 ? 1 : -1;
                // Spans are filled when the winding after a crossing is nonzero, or odd for the
                // even-odd rule.
                if (!(evenOdd ? (winding & 1) != 0 : winding != 0))
                    continue;
                double start = (crossings[k] >> 1) / 1024.0 - 4;
                double end = (crossings[k + 1] >> 1) / 1024.0 - 4;
                // A sample column counts when its centre lies in [start, end). With start 3.2 and
                // end 7.9, columns 3 through 7 are counted.
                int from = Math.max(0, (int) Math.ceil(start - 0.5));
                int to = Math.min(sampleWidth, (int) Math.ceil(end - 0.5));
                for (int sample = from; sample < to; sample++)
                    counts[rowOffset + sample / SUBSAMPLES]++;
                covered |= from < to;
            }
        }
        if (!covered)
            return null;
        // Each pixel gathers up to 16 sample hits, so coverage is the hit count divided by 16.
        float[] coverage = new float[counts.length];
        for (int i = 0; i < counts.length; i++)
            coverage[i] = counts[i] / (float) (SUBSAMPLES * SUBSAMPLES);
        return coverage;
    }

    /**
     * Source-over blending in premultiplied form: new = source × a + old × (1 - a). a is the paint
     * alpha times coverage times the clip value, and the paint is sampled at the pixel centre.
     */
    private void composite(float[] coverage, Paint paint, float[] clip)
    {
        if (coverage == null)
            return;
        for (int i = 0; i < coverage.length; i++)
        {
            float amount = coverage[i];
            if (clip != null)
                amount *= clip[i];
            if (amount <= 0)
                continue;
            int argb = paint.argb(i % width + .5, i / width + .5);
            float a = (argb >>> 24) / 255f * Math.min(1, amount);
            if (a <= 0)
                continue;
            float keep = 1 - a;
            red[i] = ((argb >> 16) & 255) / 255f * a + red[i] * keep;
            green[i] = ((argb >> 8) & 255) / 255f * a + green[i] * keep;
            blue[i] = (argb & 255) / 255f * a + blue[i] * keep;
            alpha[i] = a + alpha[i] * keep;
        }
    }
}
