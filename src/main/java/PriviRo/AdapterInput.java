package PriviRo;

public interface AdapterInput {
}
