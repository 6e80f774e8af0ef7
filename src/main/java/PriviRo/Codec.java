package PriviRo;

/** The codec a PacketWriter is given; it declares no members. */
public interface Codec {
}
