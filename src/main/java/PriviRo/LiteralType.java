package PriviRo;

public enum LiteralType {
  STRING, NUMBER
}
