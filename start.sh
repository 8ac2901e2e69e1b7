#!/usr/bin/env bash
# Builds the MIDlet, starts the AcmeGames stand-in on port 8642 and the game in the MicroEmulator
# window; the stand-in stops when the window closes. Its accounts live in target/accounts.txt.
set -e
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
[ -f target/accounts.txt ] || cp stubs/accounts.txt target/accounts.txt
java -Djava.awt.headless=true stubs/AcmeGamesServer.java 8642 target/accounts.txt &
trap 'kill $!' EXIT
java -cp "target/lib/*" org.microemu.app.Main --appclasspath target/blackjack.jar \
    blackjack.Blackjack --propertiesjad target/blackjack.jad
