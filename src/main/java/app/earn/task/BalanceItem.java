package app.earn.task;

/**
 * The balance row's data: the convertible coins and the cash balance text.
 */
public class BalanceItem {
	public String balance;
	public long coins;

	public BalanceItem(long coins, String balance) {
		this.balance = balance;
		this.coins = coins;
	}
}
