package print.io.beans;

public class OrderInfo {
}
