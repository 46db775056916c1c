/*
 * librainbow: the native side of com.mellevel.lib.CHRecoveryNative.
 *
 * recoverSMS carves the records of the sms table out of an SQLite file: live cells, freeblocks,
 * unallocated space and free pages alike. recoverFile carves JPEG and PNG files out of a raw
 * partition or image file. Results go back through smsRecovered(String) and
 * fileRecovered(String, String).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include <sys/stat.h>

#define MAX_COLUMNS 128
#define SEPARATOR "&|&"

enum { AFF_NONE, AFF_INTEGER, AFF_TEXT, AFF_REAL, AFF_NUMERIC };

static volatile int sms_interrupted = 0;
static volatile int file_interrupted = 0;

typedef struct {
	unsigned char *data;
	long size;
	long page_size;
	long usable;
} db_t;

typedef struct {
	int count;
	int affinity[MAX_COLUMNS];
} schema_t;

static unsigned long get2(const unsigned char *p) {
	return ((unsigned long) p[0] << 8) | p[1];
}

static unsigned long get4(const unsigned char *p) {
	return ((unsigned long) p[0] << 24) | ((unsigned long) p[1] << 16) | ((unsigned long) p[2] << 8) | p[3];
}

/* Reads an SQLite varint; returns its length, or 0 when it runs past end. */
static int get_varint(const unsigned char *p, const unsigned char *end, unsigned long long *value) {
	unsigned long long v = 0;
	int i;
	for (i = 0; i < 9 && p + i < end; i++) {
		if (i == 8) {
			*value = (v << 8) | p[i];
			return 9;
		}
		v = (v << 7) | (p[i] & 0x7f);
		if (!(p[i] & 0x80)) {
			*value = v;
			return i + 1;
		}
	}
	return 0;
}

/* Bytes of content for a serial type, or -1 for the reserved types 10 and 11 and for lengths
 * no page holds. */
static long content_size(unsigned long long type) {
	static const long sizes[] = { 0, 1, 2, 3, 4, 6, 8, 8, 0, 0 };
	if (type < 10)
		return sizes[type];
	if (type < 12 || type > 0x7fffffffULL)
		return -1;
	return (long) ((type - 12) / 2);
}

static long long get_int(const unsigned char *p, unsigned long long type) {
	long n = content_size(type), i;
	long long v;
	if (type == 8)
		return 0;
	if (type == 9)
		return 1;
	v = (p[0] & 0x80) ? -1 : 0;
	for (i = 0; i < n; i++)
		v = (v << 8) | p[i];
	return v;
}

static unsigned char *db_page(db_t *db, unsigned long pgno) {
	if (pgno < 1 || (long) pgno * db->page_size > db->size)
		return NULL;
	return db->data + (pgno - 1) * db->page_size;
}

/* The payload of a table leaf cell, overflow pages followed; malloc'd, or NULL. */
static unsigned char *cell_payload(db_t *db, const unsigned char *cell, const unsigned char *end, long *length) {
	unsigned long long payload, rowid;
	long U = db->usable, X = U - 35, M = ((U - 12) * 32 / 255) - 23, K, local, got;
	unsigned char *buffer;
	unsigned long next;
	int n = get_varint(cell, end, &payload);
	if (!n || payload > (unsigned long long) db->size)
		return NULL;
	cell += n;
	n = get_varint(cell, end, &rowid);
	if (!n)
		return NULL;
	cell += n;
	K = M + (long) ((payload - M) % (U - 4));
	local = (long) payload <= X ? (long) payload : (K <= X ? K : M);
	if (cell + local + ((long) payload > local ? 4 : 0) > end)
		return NULL;
	buffer = malloc(payload + 1);
	memcpy(buffer, cell, local);
	got = local;
	next = (long) payload > local ? get4(cell + local) : 0;
	while (got < (long) payload) {
		unsigned char *page = db_page(db, next);
		long take = (long) payload - got < U - 4 ? (long) payload - got : U - 4;
		if (page == NULL) {
			free(buffer);
			return NULL;
		}
		memcpy(buffer + got, page + 4, take);
		got += take;
		next = get4(page);
	}
	*length = (long) payload;
	return buffer;
}

/* Finds field index of a record; sets its start, size and serial type. */
static int record_field(const unsigned char *record, long length, int index,
		const unsigned char **field, long *size, unsigned long long *type) {
	const unsigned char *end = record + length, *p, *body;
	unsigned long long header;
	int n = get_varint(record, end, &header), i;
	if (!n || (long long) header > length)
		return 0;
	p = record + n;
	body = record + header;
	for (i = 0; i <= index; i++) {
		n = get_varint(p, record + header, type);
		if (!n || content_size(*type) < 0)
			return 0;
		p += n;
		*size = content_size(*type);
		*field = body;
		body += *size;
	}
	return body <= end;
}

/* Walks the sqlite_master b-tree from page pgno for the CREATE TABLE text of sms. */
static char *find_sms_sql(db_t *db, unsigned long pgno, int depth) {
	unsigned char *page = db_page(db, pgno), *end;
	int header = pgno == 1 ? 100 : 0, i, cells;
	char *sql = NULL;
	if (page == NULL || depth > 20)
		return NULL;
	end = page + db->usable;
	cells = (int) get2(page + header + 3);
	if (page[header] == 0x05) {
		for (i = 0; i < cells && sql == NULL; i++) {
			unsigned long offset = get2(page + header + 12 + 2 * i);
			if (offset + 4 <= (unsigned long) db->usable)
				sql = find_sms_sql(db, get4(page + offset), depth + 1);
		}
		if (sql == NULL)
			sql = find_sms_sql(db, get4(page + header + 8), depth + 1);
	} else if (page[header] == 0x0d) {
		for (i = 0; i < cells && sql == NULL; i++) {
			unsigned long offset = get2(page + header + 8 + 2 * i);
			const unsigned char *type, *name, *text;
			long length, type_size, name_size, text_size;
			unsigned long long serial;
			unsigned char *record;
			if (offset >= (unsigned long) db->usable)
				continue;
			record = cell_payload(db, page + offset, end, &length);
			if (record == NULL)
				continue;
			if (record_field(record, length, 0, &type, &type_size, &serial)
					&& record_field(record, length, 1, &name, &name_size, &serial)
					&& record_field(record, length, 4, &text, &text_size, &serial) && serial >= 13
					&& type_size == 5 && memcmp(type, "table", 5) == 0
					&& name_size == 3 && strncasecmp((const char *) name, "sms", 3) == 0) {
				sql = malloc(text_size + 1);
				memcpy(sql, text, text_size);
				sql[text_size] = 0;
			}
			free(record);
		}
	}
	return sql;
}

/* SQLite's affinity rules applied to a declared type. */
static int type_affinity(const char *type) {
	char upper[256];
	int i;
	for (i = 0; type[i] && i < 255; i++)
		upper[i] = (char) toupper((unsigned char) type[i]);
	upper[i] = 0;
	if (strstr(upper, "INT"))
		return AFF_INTEGER;
	if (strstr(upper, "CHAR") || strstr(upper, "CLOB") || strstr(upper, "TEXT"))
		return AFF_TEXT;
	if (upper[0] == 0 || strstr(upper, "BLOB"))
		return AFF_NONE;
	if (strstr(upper, "REAL") || strstr(upper, "FLOA") || strstr(upper, "DOUB"))
		return AFF_REAL;
	return AFF_NUMERIC;
}

static int is_word(const char *p, const char *word) {
	size_t n = strlen(word);
	return strncasecmp(p, word, n) == 0 && !isalnum((unsigned char) p[n]) && p[n] != '_';
}

static int starts_constraint(const char *p) {
	static const char *words[] = { "CONSTRAINT", "PRIMARY", "NOT", "NULL", "UNIQUE", "CHECK",
			"DEFAULT", "COLLATE", "REFERENCES", "FOREIGN", "GENERATED", "AS", NULL };
	int i;
	for (i = 0; words[i]; i++)
		if (is_word(p, words[i]))
			return 1;
	return 0;
}

/* Reads the column list of a CREATE TABLE statement into the schema. */
static void parse_columns(const char *sql, schema_t *schema) {
	const char *p = strchr(sql, '(');
	schema->count = 0;
	if (p == NULL)
		return;
	p++;
	while (*p && schema->count < MAX_COLUMNS) {
		char type[256];
		int type_length = 0, depth = 0, in_type = 1, is_column = 1;
		while (isspace((unsigned char) *p))
			p++;
		if (*p == 0 || *p == ')')
			break;
		if (is_word(p, "CONSTRAINT") || is_word(p, "PRIMARY") || is_word(p, "UNIQUE")
				|| is_word(p, "CHECK") || is_word(p, "FOREIGN")) {
			is_column = 0;
		} else if (*p == '"' || *p == '`' || *p == '[' || *p == '\'') {
			char close = *p == '[' ? ']' : *p;
			p = strchr(p + 1, close);
			if (p == NULL)
				return;
			p++;
		} else {
			while (*p && (isalnum((unsigned char) *p) || *p == '_'))
				p++;
		}
		/* the type: words up to the first constraint, a comma or the closing parenthesis */
		while (*p) {
			if (depth == 0 && (*p == ',' || *p == ')'))
				break;
			if (depth == 0 && !isalnum((unsigned char) p[-1]) && p[-1] != '_' && starts_constraint(p))
				in_type = 0;
			if (*p == '\'') {
				const char *close = strchr(p + 1, '\'');
				if (close == NULL)
					return;
				p = close;
			} else if (*p == '(') {
				depth++;
			} else if (*p == ')') {
				depth--;
			}
			if (in_type && type_length < 255)
				type[type_length++] = *p;
			p++;
		}
		type[type_length] = 0;
		if (is_column)
			schema->affinity[schema->count++] = type_affinity(type);
		if (*p == ',')
			p++;
		else
			break;
	}
}

static int type_fits(unsigned long long type, int affinity) {
	switch (affinity) {
	case AFF_INTEGER:
	case AFF_REAL:
	case AFF_NUMERIC:
		return type <= 9;
	case AFF_TEXT:
		return type == 0 || (type >= 13 && (type & 1));
	default:
		return 1;
	}
}

/* A TEXT value of an SMS: valid UTF-8 with no control bytes but tab, newline and carriage return. */
static int is_text(const unsigned char *p, long n) {
	static const unsigned long least[] = { 0, 0x80, 0x800, 0x10000 };
	long i, j;
	for (i = 0; i < n; i += j) {
		int extra = p[i] < 0x80 ? 0 : p[i] < 0xc0 ? -1 : p[i] < 0xe0 ? 1 : p[i] < 0xf0 ? 2 : p[i] < 0xf8 ? 3 : -1;
		unsigned long c = extra > 0 ? p[i] & (0x3f >> extra) : p[i];
		if (extra < 0 || i + extra >= n)
			return 0;
		for (j = 1; j <= extra; j++) {
			if ((p[i + j] & 0xc0) != 0x80)
				return 0;
			c = (c << 6) | (p[i + j] & 0x3f);
		}
		if (c < least[extra] || c > 0x10ffff || (c >= 0xd800 && c < 0xe000) || c == 0x7f
				|| (c < 0x20 && c != '\t' && c != '\n' && c != '\r'))
			return 0;
	}
	return 1;
}

/*
 * Matches the serial types of an sms record at p: from the first column on (the rowid alias,
 * stored as NULL), or from the second where the freeblock header overwrote the first. Returns
 * the start of the body, or NULL.
 */
static const unsigned char *match_record(const unsigned char *p, const unsigned char *end,
		const schema_t *schema, int first, unsigned long long *types) {
	long body = 0;
	int i;
	types[0] = 0;
	for (i = first; i < schema->count; i++) {
		int n = get_varint(p, end, &types[i]);
		if (!n || (i == 0 && types[i] != 0) || !type_fits(types[i], schema->affinity[i])
				|| content_size(types[i]) < 0)
			return NULL;
		body += content_size(types[i]);
		if (body > end - p)
			return NULL;
		p += n;
	}
	/* SMS.populate needs a thread id, and threads are numbered from 1 */
	if (types[1] == 0 || types[1] == 7 || types[1] > 9 || p + body > end || get_int(p, types[1]) <= 0)
		return NULL;
	for (i = 0, body = 0; i < schema->count; body += content_size(types[i++]))
		if (types[i] >= 13 && (types[i] & 1) && !is_text(p + body, content_size(types[i])))
			return NULL;
	return p;
}

static jstring new_string(JNIEnv *env, const char *bytes, long length) {
	jclass string_class = (*env)->FindClass(env, "java/lang/String");
	jmethodID constructor = (*env)->GetMethodID(env, string_class, "<init>", "([BLjava/lang/String;)V");
	jbyteArray array = (*env)->NewByteArray(env, (jsize) length);
	jstring charset = (*env)->NewStringUTF(env, "UTF-8");
	jstring result;
	(*env)->SetByteArrayRegion(env, array, 0, (jsize) length, (const jbyte *) bytes);
	result = (jstring) (*env)->NewObject(env, string_class, constructor, array, charset);
	(*env)->DeleteLocalRef(env, array);
	(*env)->DeleteLocalRef(env, charset);
	(*env)->DeleteLocalRef(env, string_class);
	return result;
}

/* Values from the second column to the last, joined by the separator; malloc'd. */
static char *format_record(const unsigned char *body, const schema_t *schema,
		const unsigned long long *types, long *length) {
	long capacity = 64, used = 0;
	char *out;
	int i;
	for (i = 1; i < schema->count; i++)
		capacity += content_size(types[i]) + 32;
	out = malloc(capacity);
	body += content_size(types[0]);
	for (i = 1; i < schema->count; i++) {
		long size = content_size(types[i]);
		if (i > 1) {
			memcpy(out + used, SEPARATOR, 3);
			used += 3;
		}
		if (types[i] >= 12) {
			memcpy(out + used, body, size);
			used += size;
		} else if (types[i] == 7) {
			union { unsigned long long bits; double value; } real;
			int j;
			real.bits = 0;
			for (j = 0; j < 8; j++)
				real.bits = (real.bits << 8) | body[j];
			used += sprintf(out + used, "%.15g", real.value);
		} else if (types[i] != 0) {
			used += sprintf(out + used, "%lld", get_int(body, types[i]));
		}
		body += size;
	}
	*length = used;
	return out;
}

static int load_file(const char *path, db_t *db) {
	FILE *file = fopen(path, "rb");
	long read = 0, n;
	if (file == NULL)
		return 0;
	fseek(file, 0, SEEK_END);
	db->size = ftell(file);
	fseek(file, 0, SEEK_SET);
	db->data = malloc(db->size > 0 ? db->size : 1);
	while (read < db->size && (n = (long) fread(db->data + read, 1, db->size - read, file)) > 0)
		read += n;
	fclose(file);
	if (read < 100 || memcmp(db->data, "SQLite format 3", 16) != 0) {
		free(db->data);
		return 0;
	}
	db->size = read;
	db->page_size = get2(db->data + 16) == 1 ? 65536 : (long) get2(db->data + 16);
	db->usable = db->page_size - db->data[20];
	return db->page_size >= 512 && db->usable >= 480;
}

JNIEXPORT void JNICALL Java_com_mellevel_lib_CHRecoveryNative_recoverSMS(JNIEnv *env, jobject self, jstring jpath) {
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	jclass self_class = (*env)->GetObjectClass(env, self);
	jmethodID callback = (*env)->GetMethodID(env, self_class, "smsRecovered", "(Ljava/lang/String;)V");
	unsigned long long types[MAX_COLUMNS];
	const unsigned char *last_body = NULL;
	schema_t schema;
	char *sql;
	db_t db;
	long page;
	int loaded = load_file(path, &db);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	sms_interrupted = 0;
	if (!loaded)
		return;
	sql = find_sms_sql(&db, 1, 0);
	if (sql == NULL) {
		free(db.data);
		return;
	}
	parse_columns(sql, &schema);
	free(sql);
	for (page = 0; schema.count >= 2 && (page + 1) * db.page_size <= db.size && !sms_interrupted; page++) {
		const unsigned char *p = db.data + page * db.page_size, *end = p + db.usable;
		for (; p < end && !sms_interrupted; p++) {
			const unsigned char *body = match_record(p, end, &schema, 0, types);
			if (body == NULL)
				body = match_record(p, end, &schema, 1, types);
			/* a match from the first column and its shadow from the second share a body */
			if (body != NULL && body != last_body) {
				long length;
				char *row = format_record(body, &schema, types, &length);
				jstring value = new_string(env, row, length);
				free(row);
				last_body = body;
				(*env)->CallVoidMethod(env, self, callback, value);
				(*env)->DeleteLocalRef(env, value);
				if ((*env)->ExceptionCheck(env)) {
					free(db.data);
					return;
				}
			}
		}
	}
	free(db.data);
}

JNIEXPORT void JNICALL Java_com_mellevel_lib_CHRecoveryNative_interruptSMS(JNIEnv *env, jobject self) {
	sms_interrupted = 1;
}

static void make_dirs(const char *path) {
	char buffer[4096];
	size_t i;
	snprintf(buffer, sizeof(buffer), "%s", path);
	for (i = 1; buffer[i]; i++) {
		if (buffer[i] == '/') {
			buffer[i] = 0;
			mkdir(buffer, 0777);
			buffer[i] = '/';
		}
	}
	mkdir(buffer, 0777);
}

/* Opens the next numbered file of the type in outPath. */
static FILE *open_output(const char *out_path, const char *type, int *number, char *name, size_t size) {
	struct stat st;
	do {
		snprintf(name, size, "%s/%d.%s", out_path, ++*number, type);
	} while (stat(name, &st) == 0);
	return fopen(name, "wb");
}

JNIEXPORT void JNICALL Java_com_mellevel_lib_CHRecoveryNative_recoverFile(JNIEnv *env, jobject self,
		jstring jtype, jstring jsdcard, jstring jout) {
	static const unsigned char png_signature[8] = { 0x89, 'P', 'N', 'G', 0x0d, 0x0a, 0x1a, 0x0a };
	const char *type = (*env)->GetStringUTFChars(env, jtype, NULL);
	const char *sdcard = (*env)->GetStringUTFChars(env, jsdcard, NULL);
	const char *out_path = (*env)->GetStringUTFChars(env, jout, NULL);
	jclass self_class = (*env)->GetObjectClass(env, self);
	jmethodID callback = (*env)->GetMethodID(env, self_class, "fileRecovered", "(Ljava/lang/String;Ljava/lang/String;)V");
	int is_jpg = strcmp(type, "jpg") == 0, is_png = strcmp(type, "png") == 0, number = 0, c;
	unsigned long long history = 0, chunk = 0;
	long long written = 0, need = 0, count = 0;
	int in_header = 1;
	char name[4096];
	FILE *input, *output = NULL;
	file_interrupted = 0;
	input = (is_jpg || is_png) ? fopen(sdcard, "rb") : NULL;
	if (input != NULL) {
		make_dirs(out_path);
		while (!file_interrupted && (c = getc(input)) != EOF) {
			int done = 0;
			history = (history << 8) | (unsigned) c;
			count++;
			if (output == NULL) {
				if (is_jpg && count >= 3 && (history & 0xffffff) == 0xffd8ff) {
					output = open_output(out_path, type, &number, name, sizeof(name));
					if (output != NULL)
						written = fwrite("\xff\xd8\xff", 1, 3, output);
				} else if (is_png && count >= 8 && history == 0x89504e470d0a1a0aULL) {
					output = open_output(out_path, type, &number, name, sizeof(name));
					if (output != NULL)
						written = fwrite(png_signature, 1, 8, output);
					in_header = 1;
					need = 8;
				}
				continue;
			}
			fputc(c, output);
			written++;
			if (is_jpg) {
				done = (history & 0xffff) == 0xffd9;
			} else if (--need == 0) {
				/* a PNG chunk is length, type, data and CRC; IEND ends the file */
				if (in_header) {
					chunk = history;
					need = (long long) (chunk >> 32) + 4;
					in_header = 0;
				} else {
					done = (chunk & 0xffffffffULL) == 0x49454e44ULL;
					in_header = 1;
					need = 8;
				}
			}
			if (done) {
				char size[32];
				jstring jname, jsize;
				fclose(output);
				output = NULL;
				snprintf(size, sizeof(size), "%lldKB", (written + 1023) / 1024);
				jname = (*env)->NewStringUTF(env, name);
				jsize = (*env)->NewStringUTF(env, size);
				(*env)->CallVoidMethod(env, self, callback, jname, jsize);
				(*env)->DeleteLocalRef(env, jname);
				(*env)->DeleteLocalRef(env, jsize);
				if ((*env)->ExceptionCheck(env))
					break;
			}
		}
		/* a file whose end never came is dropped */
		if (output != NULL) {
			fclose(output);
			remove(name);
		}
		fclose(input);
	}
	(*env)->ReleaseStringUTFChars(env, jtype, type);
	(*env)->ReleaseStringUTFChars(env, jsdcard, sdcard);
	(*env)->ReleaseStringUTFChars(env, jout, out_path);
}

JNIEXPORT void JNICALL Java_com_mellevel_lib_CHRecoveryNative_interruptFile(JNIEnv *env, jobject self) {
	file_interrupted = 1;
}
