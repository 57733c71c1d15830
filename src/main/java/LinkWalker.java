// Walks a chain of cards linked by index.
class LinkWalker
{
    private byte current, previous;
    private boolean exhausted;
    private Card[] cells;

    /**
     * Each card's next field holds the index of the next card. -1 ends the chain.
     */
    public LinkWalker(Card[] cells, byte head)
    {
        this.cells = cells;
        current = head;
    }

    public byte advance()
    {
        if(current == -1){
            exhausted = true;
            return -1;
        }
        previous = current;
        current = cells[current].next;
        return previous;
    }
}
