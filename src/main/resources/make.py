#!/usr/bin/env python3
"""Writes the game's resource files, in their plainest working form, beside this script:
i (tables), l (strings), b0 (binary tables) and g (image records); see README.
Strings carry no text: string n is its number followed by the %1..%8 markers that the code fills.
Art is a blank placeholder. There are no sounds."""
import os, re, struct

HERE = os.path.dirname(os.path.abspath(__file__))
SOURCE = os.path.join(HERE, "..", "java", "GameScreen.java")
GLYPH_FRAME = 2813  # the frame id of the placeholder glyph (the last id of the frame map)


def args_of(src, open_paren):
    """Splits the argument list that starts at src[open_paren] == '('."""
    depth, args, start = 0, [], open_paren + 1
    for i in range(open_paren, len(src)):
        c = src[i]
        if c in "([{":
            depth += 1
        elif c in ")]}":
            depth -= 1
            if depth == 0:
                args.append(src[start:i])
                return args
        elif c == "," and depth == 1:
            args.append(src[start:i])
            start = i + 1
    return args


def markers():
    """string id -> highest %n that replacePlaceholder/formatString fill into it."""
    src = open(SOURCE, encoding="utf-8").read()
    found = {}

    def assigned(var, before):
        """The expression last assigned to var in the text before, and the text before it."""
        base = max(0, len(before) - 4000)
        for hit in reversed(list(re.finditer(r"\b" + var + r"\s*=(?!=)", before[base:]))):
            start = base + hit.end()
            depth, i = 0, start
            while i < len(before) and not (depth == 0 and before[i] in ";,)"):
                depth += before[i] in "([{"
                depth -= before[i] in ")]}"
                i += 1
            if before[start:i].strip():  # not the assignment that holds the call itself
                return before[start:i], before[:base + hit.start()]
        return None, None

    def template(expr, before):
        expr = re.sub(r"^(\w+\s*=(?!=)\s*)+", "", expr.strip())
        m = re.fullmatch(r"stringTable\[(\d+)\]", expr)
        if m:
            return int(m.group(1))
        m = re.match(r"replacePlaceholder\s*\(", expr)
        if m:
            return template(args_of(expr, m.end() - 1)[0], before)
        if re.fullmatch(r"\w+", expr):
            e, b = assigned(expr, before)
            if e is not None:
                return template(e, b)
        return None

    def array_size(var, before):
        e, b = assigned(var, before)
        if e is None:
            return 0
        m = re.fullmatch(r"\s*new String\[(\d+)\]\s*", e)
        return int(m.group(1)) if m else array_size(e.strip(), b) if re.fullmatch(r"\s*\w+\s*", e) else 0

    for m in re.finditer(r"\breplacePlaceholder\s*\(", src):
        a = args_of(src, m.end() - 1)
        if len(a) == 3 and a[2].strip().isdigit():
            t = template(a[0], src[:m.start()])
            if t is not None:
                found[t] = max(found.get(t, 0), int(a[2]))
    for m in re.finditer(r"\bformatString\s*\(\s*stringTable\[(\d+)\]\s*,\s*(\w+)", src):
        n = array_size(m.group(2), src[:m.start()])
        found[int(m.group(1))] = max(found.get(int(m.group(1)), 0), n)
    # the activities' refusal reasons are stringTable[status + 459]; status 2 (461) gets the fans
    found[461] = max(found.get(461, 0), 1)
    return found


def strings():
    mk = markers()
    out = b""
    for n in range(697):
        s = str(n) + "".join(" %" + str(k) for k in range(1, mk.get(n, 0) + 1))
        b = s.encode()
        out += struct.pack(">H", len(b)) + b
    return out


def table_i(l_sizes):
    B = [0] * 7051
    S = [0] * 7823
    I = [0] * 292
    B[0] = 6                       # advance of the one shared glyph
    for f in range(9):
        B[6966 + f] = 12           # font heights
    S[0:30] = [49, 100, 48, 106, 47, 102, 46, 104, 45, 103, 44, 45, 103, 49, 100, 48, 106,
               44, 45, 103, 0, 0, 44, 45, 103, 43, 46, 104, 47, 102]   # key groups (key code + 50)
    S[5501] = GLYPH_FRAME + 1      # every glyph is drawn as the placeholder glyph frame
    S[2392:2397] = [0, 696, 696, 696, 697]          # string groups: all strings in group 0
    S[2397:2407] = [0] + [9] * 9                    # image group 0 = slots 0..8, the others empty
    S[2407 + GLYPH_FRAME] = 8                       # frame map: every frame is slot 0, the glyph slot 8
    # menus: {type, -, count, items...}; 0 main, 1 options, 2 in game, 3 about page, 4 help page
    menus = [[0, 0, 6, 1, 15, 18, 20, 5, -1],
             [0, 0, 4, 19, 16, 17, 11],
             [0, 0, 9, 1, 9, 23, 3, 21, 22, 24, 15, -1],
             [1, 0, 1, 20],
             [1, 0, 1, 18]]
    off = 0
    for m in range(12):
        S[5379 + m] = off if m < len(menus) else S[5379 + len(menus) - 1]
        if m < len(menus):
            S[5305 + off:5305 + off + len(menus[m])] = menus[m]
            off += len(menus[m])
    # items {type, value, state, text}: 1 submenu, 2/3 command, 4 toggle option[value], 5 slider
    items = {1: (3, 0, 0, 1), 3: (1, 4, 0, 3), 5: (2, 0, 0, 5), 7: (2, 1, 0, 7), 9: (3, 0, 0, 9),
             10: (3, 0, 2, 10), 11: (2, 0, 0, 6), 12: (2, 0, 0, 12), 13: (2, 0, 0, 13), 14: (2, 0, 0, 14),
             15: (1, 1, 0, 15), 16: (4, 1, 0, 16), 17: (5, 0, 0, 17), 18: (1, 4, 0, 18), 19: (4, 0, 0, 19),
             20: (1, 3, 0, 20), 21: (3, 0, 0, 21), 22: (3, 0, 0, 22), 23: (3, 0, 0, 23), 24: (3, 0, 0, 24)}
    for i in range(25):
        S[5391 + 4 * i:5395 + 4 * i] = items.get(i, (0, 0, 2, 0))
    I[0] = 0
    I[1:4] = [l_sizes[696]] * 3    # groups 1..3 hold no strings; their offset is that of string 696
    return (bytes(b & 0xff for b in B) + b"".join(struct.pack(">h", v) for v in S)
            + b"".join(struct.pack(">i", v) for v in I))


def table_b0():
    b = bytearray(6154)

    def ints(off, values):
        b[off:off + 4 * len(values)] = b"".join(struct.pack(">i", v) for v in values)

    def shorts(off, values):
        b[off:off + 2 * len(values)] = b"".join(struct.pack(">h", v) for v in values)

    ints(1960, list(range(1456, 1471)))                    # hub buttons drawn
    # musicians 1..20: id, name string 58 + id (a range no code reads otherwise), charisma 50 and
    # skill 50 (fields 3, 4), weekly cost 100 (field 8), field 15 = 1 (achievement 4 counts it),
    # music style id (field 16)
    ints(2856, sum([[c, 58 + c, 0, 50, 50, 0, 0, 0, 100] + [0] * 6 + [1, c, 0] for c in range(1, 21)], []))
    ints(2020, sum([[10 + k, 0, 1, 2, 3] for k in range(15)], []))  # gig cards: level 10..24, 4 directions
    ints(4836, [1, 1, 100, 0, 1] * 9)                      # module 2 rows, divisor 1, total 100 (the wanted share is a percent of it)
    shorts(5206, sum([[k, 545, 10] for k in range(13)], []))  # word picks base 545, spread 10
    shorts(5284, [545, 1, 1] * 16)                         # title templates
    ints(5380, sum([[(40 - i) * 1024, 100] for i in range(40)], []))  # descending curve
    ints(5700, [100, 1, 1, 1] * 9)                         # campaigns: price, amount, icons, duration
    ints(5876, [2] * 4 + [3] * 4 + [5] * 4)                # achievement levels 2, 3, 5: 500, 1000, 2000 points, trophy frames
    # hub navigation rows {screen 300, sub 1, tag, left, right, up, down}: tag 0 (nothing focused)
    # goes to location 1; the six locations step back and forth in order
    shorts(5986, sum([[300, 1, t, (t - 2) % 6 + 1 if t else 1, t % 6 + 1, (t - 2) % 6 + 1 if t else 1,
                       t % 6 + 1] for t in range(7)], []))
    return bytes(b)


def image(w, h, copies=()):
    """A frame record: u16 w, u16 h, depth 255 (RGBA), grey pixels, then the transformed copies."""
    return (struct.pack(">HHB", w, h, 255) + b"\xc0" * (w * h * 4)
            + bytes([len(copies)] + list(copies)))


def main():
    l = strings()
    offsets, p = [], 0
    while p < len(l):
        offsets.append(p)
        p += 2 + struct.unpack(">H", l[p:p + 2])[0]
    files = {"l": l, "i": table_i(offsets), "b0": table_b0(),
             "g": image(16, 16, range(1, 8)) + image(5, 8)}
    for name, data in files.items():
        with open(os.path.join(HERE, name), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()
