"""Prints a public.xml that pins each resource under res/ that a numeric id holder in the java tree names."""
import glob, os, re, sys

res, java = sys.argv[1], sys.argv[2]
TYPES = {0x02: "array", 0x05: "color", 0x07: "drawable", 0x09: "id", 0x0a: "integer", 0x0c: "layout",
         0x0e: "plurals", 0x10: "string", 0x06: "dimen"}
ids = {}
for path in glob.glob(os.path.join(java, "**", "*.java"), recursive=True):
    for name, value in re.findall(r"\b([a-zA-Z_][a-zA-Z0-9_]*)\s*=\s*(0x7f[0-9a-fA-F]{6}|21[0-9]{8})\s*;", open(path).read()):
        value = int(value, 0)
        t = TYPES.get((value >> 16) & 0xff)
        if t:
            ids[(t, name)] = value
shipped = set()
for path in glob.glob(os.path.join(res, "*", "*.xml")):
    folder = os.path.basename(os.path.dirname(path)).split("-")[0]
    if folder != "values":
        shipped.add((folder, os.path.splitext(os.path.basename(path))[0]))
    text = open(path).read()
    for t, name in re.findall(r'<(string|color|dimen|integer|plurals|string-array|array|drawable)\s+name="([^"]+)"', text):
        shipped.add(({"string-array": "array"}.get(t, t), name))
    for t, name in re.findall(r'<item\s+type="([a-z]+)"\s+name="([^"]+)"', text):
        shipped.add((t, name))
    for name in re.findall(r'@\+id/([a-zA-Z0-9_]+)', text):
        shipped.add(("id", name))
print("<resources>")
for (t, name), value in sorted(ids.items()):
    if (t, name) in shipped:
        print('<public type="%s" name="%s" id="0x%08x"/>' % (t, name, value))
print("</resources>")
