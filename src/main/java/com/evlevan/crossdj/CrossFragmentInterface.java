package com.evlevan.crossdj;

/**
 * Navigation, loading and selection calls each name the deck they act on.
 */
public interface CrossFragmentInterface {
	void performNavigation(int deckIndex);
	void performLoadInDeck(int deckIndex);
	void performSelection(int deckIndex);

    boolean performBackOperation();

    public int getFirstVisibleIndex();
}
