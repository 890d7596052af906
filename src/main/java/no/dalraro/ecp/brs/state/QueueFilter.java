package no.dalraro.ecp.brs.state;

/**
 * The queue filters of ListQueues: queue names, search text, consumer count, size, sort column and
 * limit.
 */
public class QueueFilter {

  /** One filter value: its text, its number and its comparison operator (=, &gt; or &lt;) */
  public record Item(String arg, int number, String op) {
  }

  private final Item qque;
  private final Item qsch;
  private final Item qcon;
  private final Item qsiz;
  private final Item qsrt;
  private final Item qlim;

  public QueueFilter(Item qque, Item qsch, Item qcon, Item qsiz, Item qsrt, Item qlim) {
    this.qque = qque;
    this.qsch = qsch;
    this.qcon = qcon;
    this.qsiz = qsiz;
    this.qsrt = qsrt;
    this.qlim = qlim;
  }

  public Item getQque() {
    return qque;
  }

  public Item getQsch() {
    return qsch;
  }

  public Item getQcon() {
    return qcon;
  }

  public Item getQsiz() {
    return qsiz;
  }

  public Item getQsrt() {
    return qsrt;
  }

  public Item getQlim() {
    return qlim;
  }
}
