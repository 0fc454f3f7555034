/*
 * A singly linked list node: following next from a block's first link visits all of that block's
 * handlers, ending at null.
 */
package selrovo;

/** An exception handler of a block: the handler's block, the catch type's pool index (0 catches all), the next handler. */
public class BlockLink {
    public BasicBlock target;

    public int label;

    public BlockLink next;

    public BlockLink(BasicBlock target, int label, BlockLink next) {
        this.target = target;
        this.label = label;
        this.next = next;
    }
}
