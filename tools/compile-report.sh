#!/usr/bin/env bash
# compile-report.sh OUT_DIR KOTLINC_DIR CLASSPATH SRC_DIR [GENERATED_SRC_DIR...]
# The all-files build (mvn -Pall compile): compiles every .kt and .java file under SRC_DIR, list or
# not, with the generated sources, first with kotlinc (reading the Java sources), then with javac
# (seeing the Kotlin classes), and prints every error grouped by file (paths relative to SRC_DIR).
# Writes OUT_DIR/errors.txt and OUT_DIR/failing-files.txt. Always exits 0: it is a report.
set -uo pipefail
out=$1; kotlinc=$2; cp=$3; shift 3
# the app's own output folder holds classes of an earlier build: never compile against it
[ -n "${APP_CLASSES:-}" ] && cp=$(echo "$cp" | tr ':' '\n' | grep -vxF "$APP_CLASSES" | paste -sd: -)
src=$1; real=$(cd "$1" && pwd -P); dirs=("$@")
rm -rf "$out"; mkdir -p "$out/kotlin-classes" "$out/java-classes"
log=$out/compiler-output.txt
echo "$cp" > "$out/classpath.txt"
: > "$log"

if [ -n "$(find "$src" -name '*.kt' | head -1)" ]; then
  java -Xss8m -cp "$kotlinc/*" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler \
    -no-stdlib -no-reflect -jvm-target 17 -nowarn -Xnullability-annotations=@android.annotation:warn \
    -cp "$cp" -d "$out/kotlin-classes" "${dirs[@]}" >> "$log" 2>&1 ||
    echo "kotlinc failed: Java errors that name Kotlin classes may follow from that" >&2
fi
find "${dirs[@]}" -name '*.java' > "$out/java-files.txt"
javac -J-Xss8m -encoding UTF-8 -proc:none -nowarn -Xmaxerrs 1000000 -XDshould-stop.ifError=FLOW \
  --release 17 -cp "$cp:$out/kotlin-classes" -d "$out/java-classes" @"$out/java-files.txt" >> "$log" 2>&1

# kotlinc: "/abs/F.kt:12:5: error: message" (or "e: file:///abs/F.kt:12:5 message"), and
# "class a.B.C, unresolved supertypes: X" for a Java class that Kotlin code reaches;
# javac: "/abs/F.java:12: error: message"
awk -v src="$src/" -v real="$real/" -v pwd="$PWD/" '
  function rel(f) {
    if (substr(f, 1, 1) != "/") f = pwd f
    if (index(f, src) == 1) return substr(f, length(src) + 1)
    if (index(f, real) == 1) return substr(f, length(real) + 1)
    return f
  }
  /\.kt:[0-9]+:[0-9]+: error: / { i = index($0, ".kt:"); print rel(substr($0, 1, i + 2)) "\t" substr($0, i + 3); next }
  /^e: / { line = substr($0, 4); sub(/^file:\/\//, "", line)
           if (match(line, /^[^ ]*\.kt/)) print rel(substr(line, 1, RLENGTH)) "\t" substr(line, RLENGTH + 1); next }
  /^    class .*, unresolved supertypes: / { c = $2; sub(/,$/, "", c); gsub(/\./, "/", c)
           while (c != "" && system("test -f \"" src c ".java\"") != 0) { if (!sub(/\/[^\/]*$/, "", c)) c = "" }
           if (c != "") print c ".java\t: (kotlinc) unresolved supertypes: " substr($0, index($0, "supertypes: ") + 12); next }
  /\.java:[0-9]+: error: / { i = index($0, ".java:"); print rel(substr($0, 1, i + 4)) "\t" substr($0, i + 5) }
' "$log" | sort -s -t$'\t' -k1,1 > "$out/errors.txt"

cut -f1 "$out/errors.txt" | uniq > "$out/failing-files.txt"
total=$(find "$src" -name '*.java' -o -name '*.kt' | wc -l)
echo "=== all-files build: $(wc -l < "$out/errors.txt") errors in $(wc -l < "$out/failing-files.txt") of $total files ==="
awk -F'\t' '$1 != last { print "--- " $1; last = $1 } { print "  " $2 }' "$out/errors.txt"
echo "=== errors by file ==="
cut -f1 "$out/errors.txt" | uniq -c | sort -rn
echo "=== all-files build: $(wc -l < "$out/errors.txt") errors in $(wc -l < "$out/failing-files.txt") of $total files; report in $out ==="
exit 0
