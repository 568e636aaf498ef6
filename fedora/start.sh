#!/usr/bin/env bash
# Installs (once), starts (unless it already answers) and fills the Fedora Commons 3.8.1 repository
# at localhost:9280 that the program reads; ingests every FOXML file of fedora/objects anew.
# Stop it with: kill "$(cat "$FEDORA_HOME/tomcat.pid")"
set -euo pipefail
cd "$(dirname "$0")"
FH="${FEDORA_HOME:-$HOME/.eco4r/fedora}"
REPO="${M2_REPO:-$HOME/.m2/repository}"
URL=http://localhost:9280/fedora
AUTH=fedoraAdmin:fedoraAdmin

fetch() { # group artifact version: fetches the jar and prints its path
	mvn -B -q dependency:get -Dtransitive=false -Dartifact="$1:$2:$3" >&2
	echo "$REPO/${1//.//}/$2/$3/$2-$3.jar"
}

status() { curl -s -o /dev/null -w '%{http_code}' "$URL/describe" || true; }

if [ ! -d "$FH/tomcat/webapps/fedora/WEB-INF" ]; then
	installer="$(fetch org.fcrepo fcrepo-installer 3.8.1)"
	props="$(mktemp)"
	cat > "$props" <<PROPS
install.type=custom
fedora.home=$FH
fedora.serverHost=localhost
fedora.serverContext=fedora
fedora.admin.pass=fedoraAdmin
servlet.engine=included
tomcat.home=$FH/tomcat
tomcat.http.port=9280
tomcat.shutdown.port=9205
ssl.available=false
keystore.file=included
database=included
database.driver=included
database.username=fedoraAdmin
database.password=fedoraAdmin
database.jdbcDriverClass=org.apache.derby.jdbc.EmbeddedDriver
llstore.type=akubra-fs
database.jdbcURL=jdbc\:derby\:$FH/derby/fedora3;create\=true
upstream.auth.enabled=false
apia.auth.required=false
fesl.authn.enabled=false
fesl.authz.enabled=false
xacml.enabled=false
ri.enabled=false
messaging.enabled=false
deploy.local.services=false
PROPS
	java -jar "$installer" "$props"
	rm "$props"
	# Java 17: unpack the war, swap the JAX-WS and JAXB API jars that Java 8 used to hide
	mkdir -p "$FH/tomcat/webapps/fedora"
	(cd "$FH/tomcat/webapps/fedora" && jar xf ../fedora.war) && rm "$FH/tomcat/webapps/fedora.war"
	lib="$FH/tomcat/webapps/fedora/WEB-INF/lib"
	rm -f "$lib/jaxws-api-2.1.jar" "$lib/jaxb-api-2.1.jar"
	cp "$(fetch javax.jws jsr181-api 1.0-MR1)" "$(fetch javax.xml.ws jaxws-api 2.2.12)" \
		"$(fetch javax.xml.bind jaxb-api 2.2.12)" "$lib/"
fi

if [ "$(status)" != 200 ]; then
	opens=()
	for p in java.base/java.lang java.base/java.util java.base/java.lang.reflect java.base/java.io \
		java.base/java.net java.base/java.util.concurrent java.base/sun.net.www.protocol.jar \
		java.rmi/sun.rmi.transport java.desktop/java.beans; do
		opens+=(--add-opens "$p=ALL-UNNAMED")
	done
	(cd "$FH/tomcat" && FEDORA_HOME="$FH" exec nohup java -Xmx1g "${opens[@]}" -Dfedora.home="$FH" \
		-Dcatalina.home="$FH/tomcat" -Dcatalina.base="$FH/tomcat" -Djava.io.tmpdir="$FH/tomcat/temp" \
		-Djava.util.logging.manager=org.apache.juli.ClassLoaderLogManager \
		-Djava.util.logging.config.file="$FH/tomcat/conf/logging.properties" \
		-cp bin/bootstrap.jar:bin/tomcat-juli.jar org.apache.catalina.startup.Bootstrap start) \
		> "$FH/tomcat.log" 2>&1 &
	echo $! > "$FH/tomcat.pid"
	for _ in $(seq 120); do
		[ "$(status)" = 200 ] && break
		sleep 1
	done
	[ "$(status)" = 200 ] || { echo "Fedora did not start, see $FH/server/logs/fedora.log" >&2; exit 1; }
fi

for foxml in objects/*.xml; do
	pid="$(grep -o 'PID="[^"]*"' "$foxml" | head -1 | cut -d'"' -f2)"
	curl -s -o /dev/null -u "$AUTH" -X DELETE "$URL/objects/$pid"
	code="$(curl -s -o /dev/null -w '%{http_code}' -u "$AUTH" -X POST -H 'Content-Type: text/xml' \
		--data-binary "@$foxml" "$URL/objects/$pid")"
	[ "$code" = 201 ] || { echo "ingest of $foxml gave $code" >&2; exit 1; }
	echo "ingested $pid"
done
