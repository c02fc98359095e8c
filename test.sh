#!/bin/bash
# Fetches each Android library alone (their POMs don't resolve in Maven), puts its classes and an R class
# made from its R.txt into target/classes, then runs mvn test "$@".
set -e
cd "$(dirname "$0")"
rm -rf target/r && mkdir -p target/classes target/r
c=androidx.compose l=androidx.lifecycle:lifecycle x=org.jetbrains.kotlinx:kotlinx-coroutines i=0
for a in androidx.activity:activity{,-compose}:1.9.3:aar androidx.core:core{,-ktx}:1.13.1:aar \
  $l-{runtime,runtime-compose,viewmodel}-android:2.8.3:aar $l-viewmodel-savedstate:2.8.3:aar $l-common-jvm:2.8.3:jar \
  androidx.arch.core:core-{runtime:2.2.0:aar,common:2.2.0:jar} androidx.savedstate:savedstate:1.2.1:aar \
  androidx.customview:customview-poolingcontainer:1.0.0:aar androidx.emoji2:emoji2:1.3.0:aar androidx.test:monitor:1.8.0:aar \
  com.google.accompanist:accompanist-permissions:0.37.3:aar androidx.collection:collection-jvm:1.4.4:jar \
  org.jetbrains.kotlin:kotlin-stdlib:2.1.0:jar $x-{core-jvm,android}:1.7.3:jar $c.runtime:runtime{,-saveable}-android:1.7.6:aar \
  $c.ui:ui{,-geometry,-graphics,-text,-unit}-android:1.7.6:aar $c.animation:animation-core-android:1.7.6:aar \
  $c.foundation:foundation{,-layout}-android:1.7.6:aar $c.material:material{,-ripple}-android:1.7.6:aar; do
  IFS=: read -r g n v t <<< "$a"
  f=~/.m2/repository/${g//.//}/$n/$v/$n-$v.$t
  [ -f "$f" ] || mvn -q -B dependency:get -Dartifact="$a" -Dtransitive=false
  if [ $t = jar ]; then unzip -qo "$f" -d target/classes; continue; fi
  rm -rf target/aar && unzip -qo "$f" classes.jar R.txt AndroidManifest.xml -d target/aar || true
  unzip -qo target/aar/classes.jar -d target/classes
  p=$(grep -o 'package="[^"]*"' target/aar/AndroidManifest.xml | cut -d'"' -f2)
  [ -s target/aar/R.txt ] && mkdir target/r/$n && awk -v p="$p" -v n=$((i += 4096)) '$1 == "int" && $2 != "styleable" {
    f[$2] = f[$2] sprintf("public static final int %s = 0x%x;\n", $3, 2130706432 + n++) }
    END { print "package " p "; public final class R {"; for (t in f) print "public static final class " t " {\n" f[t] "}"; print "}" }' \
    target/aar/R.txt > target/r/$n/R.java
done
javac -nowarn -d target/classes target/r/*/R.java
mvn -B test "$@"
