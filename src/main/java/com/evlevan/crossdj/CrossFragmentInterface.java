package com.evlevan.crossdj;

/**
 * Navigation and selection take a step whose sign gives the direction; loading names the deck.
 */
public interface CrossFragmentInterface {
	void performNavigation(int deltaNavigation);
	void performLoadInDeck(int deckIndex);
	void performSelection(int deltaSelection);

    boolean performBackOperation();

    public int getFirstVisibleIndex();
}
