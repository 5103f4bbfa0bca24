#!/usr/bin/env bash
# Unpacks the AARs that `mvn -Pdeps` copied: merges their classes into one jar for the class path, and
# copies their res with the three fixes Debian's aapt v1 needs; extracts libtorrent4j's native library.
set -euo pipefail
D=target/deps
rm -rf "$D/aar" "$D/res" "$D/classes" "$D/lib"
mkdir -p "$D/aar" "$D/res" "$D/classes" "$D/lib"
: > "$D/aapt-res-args"; pkgs=()
for f in "$D"/aars/*.aar; do
  n=$(basename "$f" .aar); u="$D/aar/$n"
  unzip -qo "$f" -d "$u"
  [ -f "$u/classes.jar" ] && unzip -qo "$u/classes.jar" -d "$D/classes"
  for j in "$u"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$D/classes"; done
  pkgs+=("$(grep -o 'package="[^"]*"' "$u/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  if [ -d "$u/res" ] && [ -n "$(ls -A "$u/res")" ]; then
    cp -r "$u/res" "$D/res/$n"
    find "$D/res/$n" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    find "$D/res/$n" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    echo "-S $D/res/$n" >> "$D/aapt-res-args"
  fi
done
(IFS=:; echo "${pkgs[*]}") > "$D/extra-packages"
rm -f "$D/androidx-classes.jar"
(cd "$D/classes" && jar cf ../androidx-classes.jar .)
unzip -qjo "$D"/jars/libtorrent4j-linux-*.jar 'lib/x86_64/libtorrent4j.so' -d "$D/lib"
