package unnamed;

/** One line of the statistics table: period label, number of sales, sum. */
public class StatisticsRow {
    public String date;
    public int count;
    /**
     * Already formatted text, for example "12.50", not a number.
     */
    public String sum;

    public StatisticsRow(String date, int count, String sum) {
        this.date = date;
        this.count = count;
        this.sum = sum;
    }
}
