package PriviRo;

/** A WHERE condition; every Expression is one. */
public interface Criteria {
}
