#!/usr/bin/env python3
"""Writes the resources the program reads, as blank placeholders, into the folder named first.

Art is plain single-colour shapes, text is short plain labels, music is silent MIDI.
Each game has its own function below; main() calls them all.
"""
import os, struct, sys, zlib


def png(w, h, rgb=(0, 0, 0)):
    """A w x h PNG of one colour."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    row = b"\0" + bytes(rgb) * w
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h)) + chunk(b"IEND", b""))


def midi():
    """A silent one-track MIDI file: a single end-of-track event."""
    track = b"\x00\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


def write(out, name, data):
    path = os.path.join(out, name.lstrip("/"))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def launcher(out):
    pass


def fegt(out):
    pass


def spaw(out):
    pass


def mbrc(out):
    pass


def bub2(out):
    pass


def main():
    out = sys.argv[1]
    os.makedirs(out, exist_ok=True)
    for make in (launcher, fegt, spaw, mbrc, bub2):
        make(out)


if __name__ == "__main__":
    main()
