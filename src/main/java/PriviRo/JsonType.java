package PriviRo;

public enum JsonType {
  STRING
}
