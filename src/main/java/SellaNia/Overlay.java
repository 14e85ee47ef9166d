package SellaNia;

/**
 * Type of GameScreen's two overlay fields, which are only ever set to null.
 */
class Overlay {
}
