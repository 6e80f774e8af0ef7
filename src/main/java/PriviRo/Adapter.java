package PriviRo;

public interface Adapter {
}
