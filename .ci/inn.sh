#!/usr/bin/env bash
# Installs, configures and starts INN 2 (Debian's inn2) on 127.0.0.1:119 with the test groups.
set -e
if ! [ -x /usr/lib/news/bin/rc.news ] || ! dpkg -s inn2 2>/dev/null | grep -q 'Status: install ok installed'; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q inn2 || true
  sed -i 's/^#* *domain:.*/domain: localdomain/; s/^#* *pathhost:.*/pathhost: localhost.localdomain/' /etc/news/inn.conf
  grep -q '^domain:' /etc/news/inn.conf || echo 'domain: localdomain' >> /etc/news/inn.conf
  grep -q '^pathhost:' /etc/news/inn.conf || echo 'pathhost: localhost.localdomain' >> /etc/news/inn.conf
  DEBIAN_FRONTEND=noninteractive dpkg --configure -a
fi
# Builds load the machine: innwatch would pause the server and nnrpd refuse readers.
sed -i 's/^doinnwatch:.*/doinnwatch: false/; s/^nnrpdloadlimit:.*/nnrpdloadlimit: 0/' /etc/news/inn.conf
watchpid=$(/usr/lib/news/bin/innconfval pathrun)/innwatch.pid
[ -f "$watchpid" ] && kill "$(cat "$watchpid")" || true
# localhost as feed peer ME would get innd's transit greeting instead of nnrpd.
sed -i '/^peer ME/,/}/ s/^\(\s*hostname:\).*/\1 "127.0.0.2"/' /etc/news/incoming.conf
if ! (exec 3<>/dev/tcp/127.0.0.1/119) 2>/dev/null; then
  su news -s /bin/sh -c /usr/lib/news/bin/rc.news
  for i in $(seq 30); do (exec 3<>/dev/tcp/127.0.0.1/119) 2>/dev/null && break; sleep 1; done
fi
su news -s /bin/sh -c "/usr/lib/news/bin/ctlinnd go ''" >/dev/null || true
for g in alt.test hotdoged.test; do
  grep -q "^$g " /var/lib/news/active || su news -s /bin/sh -c "/usr/lib/news/bin/ctlinnd newgroup $g y"
done
