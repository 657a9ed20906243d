/* Stand-in for the core host's native client library libxycom (the five functions HXConnetor maps with JNA). */
/*
 * Build: gcc -shared -fPIC -O2 -Wall -o libxycom.so libxycom.c
 *
 * SendHostMsg  TCP to "host:port": 4-byte big-endian length + request (sendMsgLen, at most 8192
 *              bytes), reply framed the same way; the reply replaces the 8192-byte buffer.
 *              0 ok, -1 no connection or bad address, -2 send/receive error, timeout or closed peer.
 * sendfile     copies localpath to $XYCOM_FILE_DIR/<alias>/<desfile> (default dir /tmp/xycom).
 * getfile      copies $XYCOM_FILE_DIR/<alias>/<desfile> to localpath. Both: 0 ok, -1 failure.
 * cryp         writes 16 lowercase hex characters (64-bit FNV-1a of hashid) into key, no NUL.
 * despswd      decodes the NUL-terminated hex text in pwd in place (the rest of the text zeroed);
 *              -1, pwd untouched, if it is not an even number of hex digits.
 */
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <netdb.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <unistd.h>

#define XY_BUFSIZE 8192      /* the caller's buffer carries the request and then the reply */
#define XY_TIMEOUT_SECONDS 60

/* Sends all of data; 0 or -1. MSG_NOSIGNAL: a closed peer must not raise SIGPIPE in the JVM. */
static int send_all(int fd, const char *data, size_t len)
{
	while (len > 0) {
		ssize_t n = send(fd, data, len, MSG_NOSIGNAL);
		if (n < 0 && errno == EINTR)
			continue;
		if (n <= 0)
			return -1;
		data += n;
		len -= (size_t) n;
	}
	return 0;
}

/* Reads exactly len bytes into data (or discards them when data is NULL); 0 or -1 (error, timeout, EOF). */
static int recv_all(int fd, char *data, size_t len)
{
	char scratch[4096];
	while (len > 0) {
		char *to = data ? data : scratch;
		size_t want = data || len < sizeof scratch ? len : sizeof scratch;
		ssize_t n = recv(fd, to, want, 0);
		if (n < 0 && errno == EINTR)
			continue;
		if (n <= 0)
			return -1;
		if (data)
			data += n;
		len -= (size_t) n;
	}
	return 0;
}

/* Connects to "host:port" with the send/receive timeout set; the socket or -1. */
static int connect_host(const char *iphost)
{
	char host[256];
	const char *colon = iphost ? strrchr(iphost, ':') : NULL;
	struct addrinfo hints, *res, *ai;
	struct timeval tv = { XY_TIMEOUT_SECONDS, 0 };
	int fd = -1;

	if (!colon || colon == iphost || (size_t) (colon - iphost) >= sizeof host || colon[1] == '\0')
		return -1;
	memcpy(host, iphost, (size_t) (colon - iphost));
	host[colon - iphost] = '\0';
	memset(&hints, 0, sizeof hints);
	hints.ai_family = AF_INET;
	hints.ai_socktype = SOCK_STREAM;
	hints.ai_flags = AI_NUMERICSERV;
	if (getaddrinfo(host, colon + 1, &hints, &res) != 0)
		return -1;
	for (ai = res; ai; ai = ai->ai_next) {
		fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
		if (fd < 0)
			continue;
		/* on Linux SO_SNDTIMEO also bounds connect() */
		setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
		setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
		if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0)
			break;
		close(fd);
		fd = -1;
	}
	freeaddrinfo(res);
	return fd;
}

/* buf is the caller's 8192-byte buffer: the first sendMsgLen bytes go out, the reply comes back in it. */
int SendHostMsg(const char *iphost, char *buf, int sendMsgLen)
{
	unsigned char head[4];
	char reply[XY_BUFSIZE];
	uint32_t len;
	size_t keep;
	int fd, rc = -2;

	/* never read outside the 8192-byte buffer */
	if (sendMsgLen < 0)
		sendMsgLen = 0;
	if (sendMsgLen > XY_BUFSIZE)
		sendMsgLen = XY_BUFSIZE;
	fd = connect_host(iphost);
	if (fd < 0)
		return -1;
	head[0] = (unsigned char) (sendMsgLen >> 24);
	head[1] = (unsigned char) (sendMsgLen >> 16);
	head[2] = (unsigned char) (sendMsgLen >> 8);
	head[3] = (unsigned char) sendMsgLen;
	if (send_all(fd, (const char *) head, 4) == 0 && send_all(fd, buf, (size_t) sendMsgLen) == 0
			&& recv_all(fd, (char *) head, 4) == 0) {
		len = (uint32_t) head[0] << 24 | (uint32_t) head[1] << 16 | (uint32_t) head[2] << 8 | head[3];
		keep = len < XY_BUFSIZE ? len : XY_BUFSIZE;
		/* the part of a longer reply that does not fit is read and dropped */
		if (recv_all(fd, reply, keep) == 0 && recv_all(fd, NULL, len - keep) == 0) {
			memcpy(buf, reply, keep);
			memset(buf + keep, 0, XY_BUFSIZE - keep);
			rc = 0;
		}
	}
	close(fd);
	return rc;
}

/* Writes all of data to a file; 0 or -1. */
static int write_all(int fd, const char *data, size_t len)
{
	while (len > 0) {
		ssize_t n = write(fd, data, len);
		if (n < 0 && errno == EINTR)
			continue;
		if (n <= 0)
			return -1;
		data += n;
		len -= (size_t) n;
	}
	return 0;
}

/* Builds <$XYCOM_FILE_DIR or /tmp/xycom>/<alias>/<desfile> into path; 0 or -1 for a bad name. */
static int area_path(char *path, size_t size, const char *alias, const char *desfile)
{
	const char *dir = getenv("XYCOM_FILE_DIR");
	int n;

	if (!dir || !*dir)
		dir = "/tmp/xycom";
	if (!alias || !*alias || strchr(alias, '/') || strstr(alias, "..")
			|| !desfile || !*desfile || strstr(desfile, ".."))
		return -1;
	n = snprintf(path, size, "%s/%s/%s", dir, alias, desfile);
	return n < 0 || (size_t) n >= size ? -1 : 0;
}

/* Creates every directory above the file path (like mkdir -p of its parent); 0 or -1. */
static int make_parents(const char *path)
{
	char dir[PATH_MAX];
	char *p;

	strcpy(dir, path); /* path is shorter than PATH_MAX */
	for (p = dir + 1; (p = strchr(p, '/')) != NULL; p++) {
		*p = '\0';
		if (mkdir(dir, 0755) != 0 && errno != EEXIST)
			return -1;
		*p = '/';
	}
	return 0;
}

/* Copies the regular file from to the file to (created or replaced); 0 or -1. */
static int copy_file(const char *from, const char *to)
{
	char data[65536];
	struct stat in_st, out_st;
	ssize_t n = 0;
	int in, out, rc = -1;

	in = open(from, O_RDONLY);
	if (in < 0)
		return -1;
	out = fstat(in, &in_st) == 0 && S_ISREG(in_st.st_mode) ? open(to, O_WRONLY | O_CREAT, 0644) : -1;
	if (out < 0) {
		close(in);
		return -1;
	}
	if (fstat(out, &out_st) == 0 && out_st.st_dev == in_st.st_dev && out_st.st_ino == in_st.st_ino) {
		rc = 0; /* the same file: already in place (truncating it would lose it) */
	} else if (ftruncate(out, 0) == 0) {
		while ((n = read(in, data, sizeof data)) != 0) {
			if (n < 0 && errno == EINTR)
				continue;
			if (n < 0 || write_all(out, data, (size_t) n) != 0)
				break;
		}
		rc = n == 0 ? 0 : -1;
	}
	if (close(out) != 0)
		rc = -1;
	close(in);
	return rc;
}

int sendfile(const char *iphost, const char *localpath, const char *desfile)
{
	char path[PATH_MAX];

	if (!localpath || area_path(path, sizeof path, iphost, desfile) != 0 || make_parents(path) != 0)
		return -1;
	return copy_file(localpath, path);
}

int getfile(const char *iphost, const char *localpath, const char *desfile)
{
	char path[PATH_MAX];

	if (!localpath || area_path(path, sizeof path, iphost, desfile) != 0)
		return -1;
	return copy_file(path, localpath);
}

/* key receives exactly 16 characters: the lowercase hex of the 64-bit FNV-1a hash of hashid. */
int cryp(const char *hashid, char *key)
{
	static const char hex[] = "0123456789abcdef";
	uint64_t hash = 0xcbf29ce484222325ULL;
	const unsigned char *p = (const unsigned char *) (hashid ? hashid : "");
	int i;

	if (!key)
		return -1;
	for (; *p; p++) {
		hash ^= *p;
		hash *= 0x100000001b3ULL;
	}
	for (i = 15; i >= 0; i--) {
		key[i] = hex[hash & 0xf];
		hash >>= 4;
	}
	return 0;
}

static int hex_value(char c)
{
	if (c >= '0' && c <= '9')
		return c - '0';
	if (c >= 'a' && c <= 'f')
		return c - 'a' + 10;
	if (c >= 'A' && c <= 'F')
		return c - 'A' + 10;
	return -1;
}

/* pwd: NUL-terminated hex text, decoded in place to its bytes and NUL-terminated; -1 leaves it as it was. */
int despswd(char *pwd)
{
	size_t len, i;

	if (!pwd)
		return -1;
	len = strlen(pwd);
	if (len % 2 != 0)
		return -1;
	for (i = 0; i < len; i++)
		if (hex_value(pwd[i]) < 0)
			return -1;
	/* byte i comes from characters 2i and 2i+1, which are never behind it: safe in place */
	for (i = 0; i < len / 2; i++)
		pwd[i] = (char) (hex_value(pwd[2 * i]) << 4 | hex_value(pwd[2 * i + 1]));
	/* NUL-terminate and clear the rest of the old text, so a caller's trim() leaves just the bytes */
	memset(pwd + len / 2, 0, len - len / 2);
	return 0;
}
