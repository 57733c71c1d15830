import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Cards form a doubly linked chain through the cards array. prev links point from head toward
 * tail, next links from tail toward head, and -1 means none. Byte indices limit cards to 0..127.
 */
class IndexRing {
    private byte tag;
    private byte head = -1;
    private byte tail = -1;
    
    public IndexRing() {}

    public void copyFrom(IndexRing other) {
        this.head = other.head;
        this.tail = other.tail;
        this.tag = other.tag;
    }

    /**
     * Field order must match writeTo: head, tail, tag.
     */
    public void readFrom(DataInputStream in) throws IOException {
        head = in.readByte();
        tail = in.readByte();
        tag = in.readByte();
    }

    public void writeTo(DataOutputStream out) throws IOException {
        out.writeByte(head);
        out.writeByte(tail);
        out.writeByte(tag);
    }

    byte getHead() {
        return head;
    }

    byte getTail() {
        return tail;
    }

    /**
     * Takes the most recently pushed card, since pushHead advances head.
     */
    byte popHead(Card[] cards) {
        if (head == -1 && tail == -1) {
            return -1; // Ring is empty
        }
        
        if (head == -1 && tail != -1 || head != -1 && tail == -1) {
            return -1; // Illegal state
        }

        if (head == tail) { // only one card in the ring
            byte result = head;
            Card card = cards[result];
            
            head = -1;
            tail = -1;
            
            card.prev = -1;
            card.next = -1;
            card.location = -1;
            return result;
        }

        byte result = head;
        cards[result].location = -1;
        head = cards[result].prev;
        cards[head].next = -1;

        return result;
    }

    /**
     * The card becomes the new head and takes this ring's tag as location.
     */
    void pushHead(Card[] cards, byte index) {
        Card card = cards[index];
        
        if (tail == -1 && head == -1) {
            tail = index;
            head = index;
            
            card.next = -1;
            card.prev = -1;
            card.location = tag;
            return;
        }

        if (tail == -1 || head == -1) { // State error
            return; // ring should be both empty or both set
        }

        card.prev = head;
        cards[head].next = index;
        head = index;
        
        card.next = -1;
        card.location = tag;
    }

    /**
     * Expects a chain linked by next from tail to head. The walk stops only on reaching head, so a
     * broken chain never ends or hits index -1.
     */
    void spliceAfter(Card[] cards, byte tail, byte head) {
        // Set the tail of the new chain
        if (isEmpty()) {
            cards[tail].prev = -1;
            this.tail = tail;
        } else {
            cards[tail].prev = this.head;
            cards[this.head].next = tail;
        }

        byte i = tail;       
        cards[i].location = this.tag;
        
        while (i != head) {
            i = cards[i].next;
            cards[i].location = this.tag;
        }
        
        // Set the head of the new chain
        cards[head].next = -1;
        this.head = head;
    }

    /**
     * Detaches up to len[0] cards from head along prev links, returned through one-element arrays.
     * len[0] gets the count cut, which is 0 when empty or when len[0] is not positive.
     * cutTop[0] gets the old head.
     */
    void cutChain(Card[] cards, byte[] len, byte[] cutBottom, byte[] cutTop) {
        byte count = 0;
        byte expectingCount = len[0];

        byte bottom = -1;
        byte top = -1;

        byte startHead = this.head;
        byte startTail = this.tail;

        if (!isEmpty() && expectingCount > 0) {
            if (startHead == startTail) {
                count = 1;
                top = startTail;
                bottom = startHead;

                this.head = -1;
                this.tail = -1;

                cards[bottom].location = -1;
            } else {
                bottom = startHead;
                top = startHead;
                
                cards[top].location = -1;
                
                // Walk up to expectingCount cards from the head, detaching each from the ring
                for (count = 1; count < expectingCount && bottom != startTail; count++) {
                    bottom = cards[bottom].prev;
                    cards[bottom].location = -1;
                }
                
                // A prev of -1 here means the whole ring was cut.
                this.head = cards[bottom].prev;
                if (this.head == -1) { // We just cut the tail of the chain
                    this.tail = -1;
                } else {
                    cards[this.head].next = -1;
                }
                
                cards[top].next = -1;
                cards[bottom].prev = -1;
            }

        }

        len[0] = count;
        cutTop[0] = top;
        cutBottom[0] = bottom;
    }

    LinkWalker iterator(Card[] cards) {
        return new LinkWalker(cards, tail);
    }

    PileCursor reverseIterator(Card[] cards) {
        return new PileCursor(cards, head);
    }

    /**
     * For a non-negative limit, returns the smaller of limit and the ring's length.
     */
    byte countUpTo(Card[] cards, byte limit) {
        byte i = 0;
        byte cursor = head;
        while (cursor != -1 && i != limit) {
            ++i;
            cursor = cards[cursor].prev;
        }
        return i;
    }

    boolean isEmpty() {
        return head == -1; // Any other should be -1, too
    }

    /**
     * Only the ends reset; cards keep their links and location.
     */
    void clear() {
        head = -1;
        tail = -1;
    }

    /**
     * Tail comes first, then head.
     */
    void setTailHead(byte tail, byte head) {
        this.tail = tail;
        this.head = head;
    }
    
    void setTail(byte tail) {
        this.tail = tail;
    }

    void setHead(byte head) {
        this.head = head;
    }

    void setTag(byte tag) {
        this.tag = tag;
    }
}
