/*
 * Represents a typed text block as a Composite node with an offset, an index and optional text,
 * whose head child is an IdentifierNode segment. Text is either given directly or built by joining
 * the heads along a composite's tail chain with '/'. splitAt makes a new block at a relative
 * offset that shares the same text.
 */
package selrovo;

public class TextBlock extends Composite implements Visitable {

    protected int type;
    protected int offset;
    protected int index;
    protected String text;

    public TextBlock(int type, int offset) {
        super(null);
        this.type = type;
        this.offset = offset;
        // Index stays -1 until setIndex assigns one, so getIndex returns -1 before that.
        this.index = -1;
        this.text = null;
    }

    public TextBlock(Composite composite, int offset) {
        super(null);
        this.type = 307;
        this.offset = offset;
        this.index = -1;
        // Text is the composite chain joined with '/'; for example, identifiers a, b and c give
        // "a/b/c". A null composite leaves text null.
        this.text = join(composite, '/');
    }

    public TextBlock(int type, String text, int offset, int index, IdentifierNode segment) {
        super(null);
        this.type = type;
        this.offset = offset;
        this.index = index;
        this.text = text;
        addChild(segment);
        insertInto(this, null);
    }

    public TextBlock splitAt(IdentifierNode segment, int offset, Node lastNode) {
        // The offset is relative to this block, so a block at 10 split at 5 starts at 15. The new
        // block keeps the type, has index -1 and shares this block's text string.
        TextBlock splitme = new TextBlock(type, this.offset + offset);
        splitme.text = text;
        splitme.addChild(segment);
        insertInto(splitme, lastNode);
        return splitme;
    }

    public int getType() {
        return type;
    }

    public int getOffset() {
        return offset;
    }

    public void shiftOffset(int n) {
        offset += n;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public IdentifierNode getSegment() {
        // The cast throws ClassCastException if the head is not an IdentifierNode.
        return (IdentifierNode)getHead();
    }

    public void attach(IdentifierNode segment) {
        addChild(segment);
    }

    public Node getNextNode() {
        Composite next = getTail();
        // Returns the head of the tail composite, or null when there is no tail.
        return (next == null) ? null : next.getHead();
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }


    private static final String kindName = 
        "".intern();


    @Override
    public String getKind() { 
        return kindName; 
    }

    @Override
    public void accept(Visitor visitor) throws VisitException {
        visitor.visit(this);
    }


    public static String join(Composite composite, char joinChar) {
        if (composite == null) return null;
        StringBuffer ret = new StringBuffer();
        appendTo(ret, composite, joinChar);
        return ret.toString();
    }

    // Appends the first node of each composite along the getTail() chain, separated by joinChar.
    private static void appendTo(StringBuffer to, Composite composite, char joinChar) {
        // The separator is appended only after another tail is found, so no joinChar trails. A
        // composite head is flattened recursively, so heads (x,y) then z give "x/y/z".
        while (true) {
            Node cur = composite.getHead();
            if (cur instanceof IdentifierNode)
                to.append(((IdentifierNode)cur).getName());
            else if (cur instanceof Composite)
                appendTo(to, (Composite)cur, joinChar);
            composite = composite.getTail();
            if (composite == null) return;
            to.append(joinChar);
        }
    }
}
