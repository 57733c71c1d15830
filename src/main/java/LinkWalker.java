// Walks a chain of cards linked by index.
class LinkWalker
{
    private byte current, previous;
    private Card[] cards;

    /**
     * Each card's next field holds the index of the next card. -1 ends the chain.
     */
    public LinkWalker(Card[] cards, byte first)
    {
        this.cards = cards;
        current = first;
    }

    public byte advance()
    {
        if(current == -1){
            return -1;
        }
        previous = current;
        current = cards[current].next;
        return previous;
    }
}
