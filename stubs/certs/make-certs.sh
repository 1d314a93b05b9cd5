#!/bin/sh
# Makes the test certificates: a CA, the app's bundled trust and client key (res/raw/cubitca2069.crt,
# res/raw/mysicep.p12: PKCS12, password KEYSTORE_PASSWORD, alias "default") and a server key for
# stand-in servers on localhost / 127.0.0.1 (server.p12, password "changeit"; server.crt,
# server.key and ca.crt in PEM for mosquitto). All valid 20 years. Rerun to replace them all.
set -e
cd "$(dirname "$0")"
RAW=../../src/main/res/raw
DAYS=7300
openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.crt -days $DAYS -subj "/CN=Test CA" \
  -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign"
# server
openssl req -newkey rsa:2048 -nodes -keyout server.key -out server.csr -subj "/CN=localhost"
printf 'subjectAltName=DNS:localhost,IP:127.0.0.1\nextendedKeyUsage=serverAuth\nbasicConstraints=CA:FALSE\n' > server.ext
openssl x509 -req -in server.csr -CA ca.crt -CAkey ca.key -set_serial 2 -days $DAYS -extfile server.ext -out server.crt
openssl pkcs12 -export -inkey server.key -in server.crt -certfile ca.crt -name server -passout pass:changeit \
  -keypbe PBE-SHA1-3DES -certpbe PBE-SHA1-3DES -macalg sha1 -out server.p12
# app client
openssl req -newkey rsa:2048 -nodes -keyout client.key -out client.csr -subj "/CN=app client"
printf 'extendedKeyUsage=clientAuth\nbasicConstraints=CA:FALSE\n' > client.ext
openssl x509 -req -in client.csr -CA ca.crt -CAkey ca.key -set_serial 3 -days $DAYS -extfile client.ext -out client.crt
openssl pkcs12 -export -inkey client.key -in client.crt -certfile ca.crt -name default -passout pass:KEYSTORE_PASSWORD \
  -keypbe PBE-SHA1-3DES -certpbe PBE-SHA1-3DES -macalg sha1 -out $RAW/mysicep.p12
cp ca.crt $RAW/cubitca2069.crt
rm -f server.csr server.ext client.csr client.ext client.key client.crt
