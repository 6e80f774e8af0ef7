package PriviRo;

public interface AdapterState {
}
