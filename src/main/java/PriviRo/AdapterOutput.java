package PriviRo;

public interface AdapterOutput {
}
