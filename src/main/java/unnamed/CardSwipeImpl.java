/*
 * Concrete, empty ICardSwipe.Stub; asBinder comes from the stub.
 */
package unnamed;

public class CardSwipeImpl extends ICardSwipe.Stub {
}
