#!/usr/bin/env bash
# update-list.sh: recomputes the list of files that do not compile yet (app/pom.xml, between the
# NOT-YET-COMPILING markers): starting from every file of src/main/java, drops the files that fail
# and compiles again, until what is left compiles with everything it references.
# Needs one `mvn -Pall compile` first (generated sources, kotlinc, class path); with
# -Dtarget.dir=NAME there, run it as TARGET_DIR=NAME tools/update-list.sh.
set -euo pipefail
cd "$(dirname "$0")/.."
build=app/${TARGET_DIR:-target}; work=$PWD/$build/update-list
cp=$(cat "$build/all-files/classpath.txt")
( cd src/main/java && find . -name '*.java' -o -name '*.kt' | sed 's|^\./||' | sort ) > $work.all
cp $work.all $work.in
round=0
while :; do
  round=$((round + 1))
  rm -rf "$work/src"; mkdir -p "$work/src"
  (cd src/main/java && xargs -a $work.in cp --parents -t "$work/src")
  bash tools/compile-report.sh "$work/out" "$build/kotlinc" "$cp" "$work/src" \
    "$build/generated-sources/aapt" "$build/generated-sources/r-aliases" > /dev/null
  n=$(wc -l < "$work/out/failing-files.txt")
  echo "round $round: $(wc -l < $work.in) files, $n fail"
  [ "$n" -eq 0 ] && break
  sort -u "$work/out/failing-files.txt" | comm -23 $work.in - > $work.next
  if cmp -s $work.in $work.next; then echo "update-list: the failing files are not on the list:" >&2; head "$work/out/failing-files.txt" >&2; exit 1; fi
  mv $work.next $work.in
done
comm -23 $work.all $work.in | sed 's|.*|                    <exclude>&</exclude>|' > $work.xml
python3 - $work.xml <<'PY'
import sys, re
xml = open(sys.argv[1]).read()
p = 'app/pom.xml'; s = open(p).read()
s = re.sub(r'(<!-- NOT-YET-COMPILING: BEGIN -->\n).*?(\s*<!-- NOT-YET-COMPILING: END -->)',
           lambda m: m.group(1) + xml.rstrip('\n') + m.group(2), s, flags=re.S)
open(p, 'w').write(s)
PY
echo "update-list: $(wc -l < $work.xml) files on the list, $(wc -l < $work.in) compile"
