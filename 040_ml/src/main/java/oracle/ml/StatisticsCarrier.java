package oracle.ml;

public class StatisticsCarrier {
}
