#!/bin/sh
# Unpack the AARs Maven copied to target/aars, put their classes on the class path
# (target/classes), compile app + library resources with aapt 1, and compile the
# library R classes. The app's own R is the hand-kept src/main/java/.../R.java: its ids
# are pinned through a public.xml made here from R.java; aapt's copy of the app R goes
# to a throwaway package (rgen).
set -e
T=target; FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/rgen $T/res; mkdir -p $T/aar $T/rgen $T/classes
cp -r src/main/res $T/res
python3 - src/main/java/com/lornera/petmemo/R.java $T/res <<'PY'
import os, re, sys
rjava, res = sys.argv[1], sys.argv[2]
ids = {}
kind = None
for line in open(rjava, encoding="utf-8"):
    m = re.search(r"class (\w+) \{", line)
    if m: kind = m.group(1); continue
    m = re.search(r"int (\w+) = (\d+);", line)
    if m: ids[(kind, m.group(1))] = int(m.group(2))
have = set()
for d in os.listdir(res):
    t = d.split("-")[0]
    for f in os.listdir(os.path.join(res, d)):
        if t != "values": have.add((t, f.split(".")[0])); continue
        for tag, n in re.findall(r'<(string|color|dimen|style|item type="\w+")\s+name="([^"]+)"', open(os.path.join(res, d, f), encoding="utf-8").read()):
            have.add((tag.split('"')[1] if '"' in tag else tag, n.replace(".", "_")))
out = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
for (t, n), v in sorted(ids.items()):
    if t == "id": out.append('  <item type="id" name="%s"/>' % n)
    elif (t, n) not in have: continue
    name = n.replace("_", ".") if t == "style" else n
    out.append('  <public type="%s" name="%s" id="0x%08x"/>' % (t, name, v))
out.append("</resources>")
open(os.path.join(res, "values", "public.xml"), "w", encoding="utf-8").write("\n".join(out) + "\n")
PY
S=""; P=""
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -q -o "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $T/classes ; done
  if [ -d "$d/res" ] && [ -s "$d/R.txt" ]; then
    S="$S -S $d/res"
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)"
  fi
done
# aapt 1 knows no <id> tag, rejects a format on an android: attr in a styleable,
# and wants an id defined before a layout refers to it
find $T/aar -path '*/res/layout*' -name '*.xml' | xargs sed -i 's/"@id\//"@+id\//g'
find $T/aar -path '*/res/values*' -name '*.xml' | xargs sed -i \
  -e 's/<id \(name="[^"]*"\) *\/>/<item type="id" \1\/>/g' \
  -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g'
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S $T/res $S -I $FW \
  -J $T/rgen --custom-package com.lornera.petmemo.rgen --extra-packages "${P#:}" \
  -F $T/resources.ap_
javac -nowarn -d $T/classes $(find $T/rgen -name R.java)
