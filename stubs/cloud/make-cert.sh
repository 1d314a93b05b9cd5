#!/bin/sh
# Makes the cloud service stand-in's key store service.p12 (PKCS12, password "changeit", alias
# "service"): a key signed by the test CA of stubs/certs, for its broker connection (client) and its
# tunnel endpoint on localhost / 127.0.0.1 (server). Valid 20 years. Rerun to replace it.
set -e
cd "$(dirname "$0")"
openssl req -newkey rsa:2048 -nodes -keyout service.key -out service.csr -subj "/CN=cloud service"
printf 'subjectAltName=DNS:localhost,IP:127.0.0.1\nextendedKeyUsage=serverAuth,clientAuth\nbasicConstraints=CA:FALSE\n' > service.ext
openssl x509 -req -in service.csr -CA ../certs/ca.crt -CAkey ../certs/ca.key -set_serial 4 -days 7300 -extfile service.ext -out service.crt
openssl pkcs12 -export -inkey service.key -in service.crt -certfile ../certs/ca.crt -name service -passout pass:changeit \
  -keypbe PBE-SHA1-3DES -certpbe PBE-SHA1-3DES -macalg sha1 -out service.p12
rm -f service.key service.csr service.ext service.crt
