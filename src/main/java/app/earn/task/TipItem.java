package app.earn.task;

/**
 * Declares no fields or methods.
 */
public class TipItem {
}
