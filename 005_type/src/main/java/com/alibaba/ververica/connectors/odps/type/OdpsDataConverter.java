package com.alibaba.ververica.connectors.odps.type;

import com.aliyun.odps.data.ArrayRecord;
import com.aliyun.odps.data.Binary;
import com.aliyun.odps.data.Char;
import com.aliyun.odps.data.IntervalDayTime;
import com.aliyun.odps.data.IntervalYearMonth;
import com.aliyun.odps.data.JsonValue;
import com.aliyun.odps.data.SimpleJsonValue;
import com.aliyun.odps.data.SimpleStruct;
import com.aliyun.odps.data.Struct;
import com.aliyun.odps.data.Varchar;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.table.data.ArrayData;
import org.apache.flink.table.data.DecimalData;
import org.apache.flink.table.data.GenericArrayData;
import org.apache.flink.table.data.GenericMapData;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.MapData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.data.TimestampData;
import org.apache.flink.table.data.binary.BinaryStringData;
import org.apache.flink.table.types.logical.ArrayType;
import org.apache.flink.table.types.logical.DecimalType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.MapType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.table.utils.DateTimeUtils;
import org.apache.flink.types.Row;
import org.apache.flink.util.Preconditions;

/**
 * Interface of ODPS data converter.
 */
public interface OdpsDataConverter<I, E, O> extends Serializable {
	/**
	 * Convert ODPS compatible type(data from {@link ArrayRecord}) to Flink internal data type.
	 *
	 * @param data internal data type in ODPS Java SDK.
	 *
	 * @return a tuple with Flink internal data type and approximated data size.
	 */
	Tuple2<I, Long> toFlinkInternal(O data);

	/**
	 * Convert ODPS record column(data from {@link ArrayRecord}) to Flink internal data type.
	 * Implement this method to use type-specific getters to improve performance.
	 *
	 * @param record data type in ODPS Java SDK.
	 * @param colName column name.
	 *
	 * @return a tuple with Flink internal data type and approximated data size.
	 */
	default Tuple2<I, Long> toFlinkInternal(ArrayRecord record, String colName) {
		// The cast to O is unchecked under erasure, so a column value of the wrong runtime type
		// fails only once the implementation's typed method receives it; subclasses override this
		// to call a typed getter such as getString or getArray instead.
		return toFlinkInternal((O) record.get(colName));
	}

	/**
	 * Convert ODPS compatible type(data from {@link ArrayRecord}) to Flink external data type.
	 *
	 * @param data internal data type in ODPS Java SDK.
	 *
	 * @return Flink external data type.
	 */
	E toFlinkExternal(O data);

	/**
	 * Convert ODPS record column(data from {@link ArrayRecord}) to Flink external data type.
	 * Implement this method to use type-specific getters to improve performance.
	 *
	 * @param record data type in ODPS Java SDK.
	 * @param colName column name.
	 *
	 * @return Flink external data type.
	 */
	default E toFlinkExternal(ArrayRecord record, String colName) {
		return toFlinkExternal((O) record.get(colName));
	}

	/**
	 * Convert Flink external data to ODPS internal data.
	 *
	 * @param data Flink external data.
	 *
	 * @return ODPS internal data.
	 */
	O toOdps(E data);

	/**
	 * Parse partition column data in string format to Flink internal data type.
	 *
	 * @param data partition value.
	 *
	 * @return a tuple with Flink internal data type and approximated data size.
	 */
	default Tuple2<I, Long> parsePartitionColumn(String data) {
		// Only ten converters override this: boolean, tinyint, smallint, int, bigint, float,
		// double, string, char and varchar. Any other partition column type ends here with an
		// exception.
		throw new UnsupportedOperationException("Unsupported partition column type");
	}

	/**
	 * typeInfo and logicalType must describe the same shape at every nesting level, because the
	 * casts below throw ClassCastException when they disagree. zoneId is used only by DATETIME and
	 * TIMESTAMP, but it is threaded through every recursive call so nested time values get it too.
	 */
	static OdpsDataConverter<?, ?, ?> createDataConverter(final SerializableOdpsTypeInfo typeInfo,
														  LogicalType logicalType,
														  ZoneId zoneId) {
		switch (typeInfo.toTypeInfo().getOdpsType()) {
			case BOOLEAN:
				return new BooleanConverter();
			case TINYINT:
				return new TinyIntConverter();
			case SMALLINT:
				return new SmallIntConverter();
			case INT:
				return new IntConverter();
			case BIGINT:
				return new BigIntConverter();
			case FLOAT:
				return new FloatConverter();
			case DOUBLE:
				return new DoubleConverter();
			case DECIMAL:
				// The Flink DecimalType supplies the precision and scale that DecimalConverter
				// applies on the internal path.
				return new DecimalConverter((DecimalType) logicalType);
			case INTERVAL_YEAR_MONTH:
				return new IntervalYearMonthConverter();
			case INTERVAL_DAY_TIME:
				return new IntervalDayTimeConverter();
			case STRING:
				return new StringConverter();
			case CHAR:
				// Char and varchar keep their type info so toOdps can rebuild the SDK value with
				// the declared length.
				return new CharConverter((SerializableOdpsTypeInfo.CharTypeInfo) typeInfo);
			case VARCHAR:
				return new VarcharConverter((SerializableOdpsTypeInfo.VarcharTypeInfo) typeInfo);
			case BINARY:
				return new BinaryConverter();
			case JSON:
				return new JsonConverter();
			case DATE:
				return new DateConverter();
			case DATETIME:
				return new DateTimeConverter(zoneId);
			case TIMESTAMP:
				return new TimestampConverter(zoneId);
			case ARRAY:
				// Element converters are built recursively, so an array of arrays nests one
				// ArrayConverter inside another.
				ArrayType arrayType = (ArrayType) logicalType;
				return new ArrayConverter(
						createDataConverter(
								((SerializableOdpsTypeInfo.ArrayTypeInfo) typeInfo).getElementTypeInfo(),
								arrayType.getElementType(),
								zoneId));
			case MAP:
				MapType mapType = (MapType) logicalType;
				SerializableOdpsTypeInfo.MapTypeInfo mapTypeInfo =
						(SerializableOdpsTypeInfo.MapTypeInfo) typeInfo;
				return new MapConverter(
						createDataConverter(mapTypeInfo.getKeyTypeInfo(), mapType.getKeyType(), zoneId),
						createDataConverter(mapTypeInfo.getValueTypeInfo(), mapType.getValueType(), zoneId));
			case STRUCT:
				RowType rowType = (RowType) logicalType;
				SerializableOdpsTypeInfo.StructTypeInfo structTypeInfo =
						(SerializableOdpsTypeInfo.StructTypeInfo) typeInfo;
				// Struct fields are paired by position, not by name, so both sides must have the
				// same count; otherwise this throws IllegalStateException before any field
				// converter is built.
				Preconditions
						.checkState(rowType.getFieldCount() == structTypeInfo.getFieldCount());
				List<OdpsDataConverter> fieldConverters = new ArrayList<>(rowType.getFieldCount());
				for (int i = 0; i < rowType.getFieldCount(); ++i) {
					fieldConverters
							.add(
									createDataConverter(
											structTypeInfo.getFieldTypeInfos().get(i),
											rowType.getTypeAt(i),
											zoneId));
				}
				return new StructConverter(structTypeInfo, fieldConverters);
			// Reached for any ODPS type without a case above; the message uses the SDK type name.
			default:
				throw new UnsupportedOperationException(
						"Unsupported type " + typeInfo.toTypeInfo().getTypeName());
		}
	}

	/**
	 * Passes the value through unchanged in all three directions, so internal, external and ODPS
	 * forms are the same object. Subclasses only supply a fixed per-value size. ArrayConverter and
	 * MapConverter test for this class to skip per-element conversion and call dataSize directly.
	 */
	abstract class IdentityConverter<T> implements OdpsDataConverter<T, T, T> {

		@Override
		public Tuple2<T, Long> toFlinkInternal(T data) {
			return Tuple2.of(data, dataSize(data));
		}

		@Override
		public T toFlinkExternal(T data) {
			return data;
		}

		@Override
		public T toOdps(T data) {
			return data;
		}

		abstract long dataSize(T data);
	}

	class BooleanConverter extends IdentityConverter<Boolean> {

		@Override
		public long dataSize(Boolean data) {
			// Null values count as zero bytes; any present value counts as its fixed width.
			return data == null ? 0 : 1;
		}

		@Override
		public Tuple2<Boolean, Long> parsePartitionColumn(String data) {
			// Boolean.parseBoolean returns true only for "true" in any letter case; every other
			// text, including an empty string, gives false rather than an error.
			return Tuple2.of(data == null ? null : Boolean.parseBoolean(data), data == null ? 0L : 1L);
		}
	}

	class TinyIntConverter extends IdentityConverter<Byte> {

		@Override
		public long dataSize(Byte data) {
			return data == null ? 0 : 1;
		}

		@Override
		public Tuple2<Byte, Long> parsePartitionColumn(String data) {
			// Byte.parseByte throws NumberFormatException for text out of range or non-numeric,
			// for example "200". The other numeric parsers below behave the same way for their own
			// ranges.
			return Tuple2.of(data == null ? null : Byte.parseByte(data), data == null ? 0L : 1L);
		}
	}

	class SmallIntConverter extends IdentityConverter<Short> {

		@Override
		public long dataSize(Short data) {
			return data == null ? 0 : 2;
		}

		@Override
		public Tuple2<Short, Long> parsePartitionColumn(String data) {
			return Tuple2.of(data == null ? null : Short.parseShort(data), data == null ? 0L : 2L);
		}
	}

	class IntConverter extends IdentityConverter<Integer> {

		@Override
		public long dataSize(Integer data) {
			return data == null ? 0 : 4;
		}

		@Override
		public Tuple2<Integer, Long> parsePartitionColumn(String data) {
			return Tuple2.of(data == null ? null : Integer.parseInt(data), data == null ? 0L : 4L);
		}
	}

	class BigIntConverter extends IdentityConverter<Long> {

		@Override
		public long dataSize(Long data) {
			return data == null ? 0 : 8;
		}

		@Override
		public Tuple2<Long, Long> parsePartitionColumn(String data) {
			// A null partition value yields a null field with size 0, like the null cases of every
			// parser here.
			return Tuple2.of(data == null ? null : Long.parseLong(data), data == null ? 0L : 8L);
		}
	}

	class FloatConverter extends IdentityConverter<Float> {

		@Override
		public long dataSize(Float data) {
			return data == null ? 0 : 4;
		}

		@Override
		public Tuple2<Float, Long> parsePartitionColumn(String data) {
			return Tuple2.of(data == null ? null : Float.parseFloat(data), data == null ? 0L : 4L);
		}
	}

	class DoubleConverter extends IdentityConverter<Double> {

		@Override
		public long dataSize(Double data) {
			return data == null ? 0 : 8;
		}

		@Override
		public Tuple2<Double, Long> parsePartitionColumn(String data) {
			return Tuple2.of(data == null ? null : Double.parseDouble(data), data == null ? 0L : 8L);
		}
	}

	/**
	 * Holds the target Flink precision and scale. External and ODPS forms are both BigDecimal and
	 * pass through unchanged.
	 */
	class DecimalConverter implements OdpsDataConverter<DecimalData, BigDecimal, BigDecimal> {

		private final DecimalType decimalType;

		public DecimalConverter(DecimalType decimalType) {
			this.decimalType = decimalType;
		}

		@Override
		public Tuple2<DecimalData, Long> toFlinkInternal(BigDecimal data) {
			if (data == null) {
				return Tuple2.of(null, 0L);
			}
			// DecimalData.fromBigDecimal rescales to the declared scale and yields null when the
			// value does not fit the precision. The size is a flat 12 whatever the magnitude.
			return Tuple2.of(
					DecimalData.fromBigDecimal(data, decimalType.getPrecision(), decimalType.getScale()),
					12L);
		}

		@Override
		public BigDecimal toFlinkExternal(BigDecimal data) {
			return data;
		}

		@Override
		public BigDecimal toOdps(BigDecimal data) {
			return data;
		}
	}

	class IntervalYearMonthConverter implements
			OdpsDataConverter<Integer, Period, IntervalYearMonth> {

		@Override
		public Tuple2<Integer, Long> toFlinkInternal(IntervalYearMonth data) {
			if (data == null) {
				return Tuple2.of(null, 0L);
			}
			// The internal form is a month count, for example 1 year 2 months gives 14 with size
			// 4.
			return Tuple2.of(data.getTotalMonths(), 4L);
		}

		@Override
		public Period toFlinkExternal(IntervalYearMonth data) {
			// The external Period carries years and months from the SDK value, with days always 0.
			return data == null ? null : Period.of(data.getYears(), data.getMonths(), 0); 
		}

		@Override
		public IntervalYearMonth toOdps(Period data) {
			// toTotalMonths is a long and is narrowed to int here, so a Period of 1 year 2 months
			// becomes an IntervalYearMonth of 14 months.
			return data == null ? null : new IntervalYearMonth((int) data.toTotalMonths());
		}
	}

	class IntervalDayTimeConverter implements
			OdpsDataConverter<Long, Duration, IntervalDayTime> {

		@Override
		public Tuple2<Long, Long> toFlinkInternal(IntervalDayTime data) {
			if (data == null) {
				return Tuple2.of(null, 0L);
			}
			// The internal form is milliseconds, with nanos truncated to whole millis: 5 seconds
			// and 250,000,000 nanos gives 5000 + 250 = 5250, with size 8.
			return Tuple2.of(data.getTotalSeconds() * 1000L + data.getNanos() / 1000000L, 8L);
		}

		@Override
		public Duration toFlinkExternal(IntervalDayTime data) {
			// The external Duration keeps full nanosecond precision, unlike the millisecond
			// internal form.
			return data == null ? null : Duration.ofSeconds(data.getTotalSeconds(), data.getNanos());
		}

		@Override
		public IntervalDayTime toOdps(Duration data) {
			return data == null ? null : new IntervalDayTime(data.getSeconds(), data.getNano());
		}
	}

	class StringConverter implements OdpsDataConverter<StringData, String, String> {

		@Override
		public Tuple2<StringData, Long> toFlinkInternal(String data) {
			if (data == null) {
				return Tuple2.of(null, 0L);
			}
			// The size is the Java char count (UTF-16 units), not the encoded byte length.
			return Tuple2.of(BinaryStringData.fromString(data), (long) data.length());
		}

		@Override
		public Tuple2<StringData, Long> toFlinkInternal(ArrayRecord record, String colName) {
			// Reads the column with the typed getString instead of the generic get.
			return toFlinkInternal(record.getString(colName));
		}

		@Override
		public String toFlinkExternal(String data) {
			return data;
		}

		@Override
		public String toFlinkExternal(ArrayRecord record, String colName) {
			return record.getString(colName);
		}

		@Override
		public String toOdps(String data) {
			return data;
		}

		@Override
		public Tuple2<StringData, Long> parsePartitionColumn(String data) {
			return Tuple2.of(data == null ? null : BinaryStringData.fromString(data),
					data == null ? 0L : data.length());
		}
	}

	class CharConverter implements
			OdpsDataConverter<StringData, String, Char> {

		private final SerializableOdpsTypeInfo.CharTypeInfo charTypeInfo;

		public CharConverter(SerializableOdpsTypeInfo.CharTypeInfo charTypeInfo) {
			this.charTypeInfo = charTypeInfo;
		}

		@Override
		public Tuple2<StringData, Long> toFlinkInternal(Char data) {
			if (data == null) {
				return Tuple2.of(null, 0L);
			}
			String value = data.getValue();
			// The internal form keeps the SDK Char's string value as-is, and the size counts its
			// chars.
			return Tuple2.of(BinaryStringData.fromString(value), (long) value.length());
		}

		@Override
		public String toFlinkExternal(Char data) {
			return data == null ? null : data.getValue();
		}

		@Override
		public Char toOdps(String data) {
			// Wraps the string with the length declared in the column's type info.
			return data == null ? null : new Char(data, charTypeInfo.getLength());
		}

		@Override
		public Tuple2<StringData, Long> parsePartitionColumn(String data) {
			return Tuple2.of(data == null ? null : BinaryStringData.fromString(data),
					data == null ? 0L : data.length());
		}
	}

	class VarcharConverter implements
			OdpsDataConverter<StringData, String, Varchar> {

		private final SerializableOdpsTypeInfo.VarcharTypeInfo varcharTypeInfo;

		public VarcharConverter(SerializableOdpsTypeInfo.VarcharTypeInfo varcharTypeInfo) {
			this.varcharTypeInfo = varcharTypeInfo;
		}

		@Override
		public Tuple2<StringData, Long> toFlinkInternal(Varchar data) {
			if (data == null) {
				return Tuple2.of(null, 0L);
			}
			String value = data.getValue();
			return Tuple2.of(BinaryStringData.fromString(value), (long) value.length());
		}

		@Override
		public String toFlinkExternal(Varchar data) {
			return data == null ? null : data.getValue();
		}

		@Override
		public Varchar toOdps(String data) {
			// Wraps the string with the varchar's declared maximum length from the type info.
			return data == null ? null : new Varchar(data, varcharTypeInfo.getLength());
		}

		@Override
		public Tuple2<StringData, Long> parsePartitionColumn(String data) {
			return Tuple2.of(data == null ? null : BinaryStringData.fromString(data),
					data == null ? 0L : data.length());
		}
	}

	class BinaryConverter implements OdpsDataConverter<byte[], byte[], Binary> {

		@Override
		public Tuple2<byte[], Long> toFlinkInternal(Binary data) {
			if (data == null) {
				return Tuple2.of(null, 0L);
			}
			// The internal and external forms both use the SDK Binary's data() array, and the size
			// is its length.
			return Tuple2.of(data.data(), (long) data.length());
		}

		@Override
		public byte[] toFlinkExternal(Binary data) {
			return data == null ? null : data.data();
		}

		@Override
		public Binary toOdps(byte[] data) {
			return data == null ? null : new Binary(data);
		}
	}

	class JsonConverter implements OdpsDataConverter<StringData, String, JsonValue> {

		@Override
		public Tuple2<StringData, Long> toFlinkInternal(JsonValue data) {
			if (data == null) {
				return Tuple2.of(null, 0L);
			}
			// JSON is carried in Flink as its text form from toString, and its size is the text's
			// char count.
			String value = data.toString();
			return Tuple2.of(BinaryStringData.fromString(value), (long) value.length());
		}

		@Override
		public Tuple2<StringData, Long> toFlinkInternal(ArrayRecord record, String colName) {
			return toFlinkInternal(record.getJsonValue(colName));
		}

		@Override
		public String toFlinkExternal(JsonValue data) {
			return data == null ? null : data.toString();
		}

		@Override
		public String toFlinkExternal(ArrayRecord record, String colName) {
			return toFlinkExternal(record.getJsonValue(colName));
		}

		@Override
		public JsonValue toOdps(String data) {
			// The text is wrapped in SimpleJsonValue and handed to ODPS as-is.
			return data == null ? null : new SimpleJsonValue(data);
		}
	}

	class DateConverter implements OdpsDataConverter<Integer, LocalDate, LocalDate> {

		@Override
		public Tuple2<Integer, Long> toFlinkInternal(LocalDate data) {
			if (data == null) {
				return Tuple2.of(null, 0L);
			}
			// DateTimeUtils.toInternal gives Flink's epoch-day int. The size reported is 8 even
			// though the value is an int.
			return Tuple2.of(DateTimeUtils.toInternal(data), 8L);
		}

		@Override
		public LocalDate toFlinkExternal(LocalDate data) {
			return data;
		}

		@Override
		public LocalDate toOdps(LocalDate data) {
			return data;
		}
	}

	class DateTimeConverter implements
			OdpsDataConverter<TimestampData, LocalDateTime, ZonedDateTime> {

		private final ZoneId zoneId;

		public DateTimeConverter(ZoneId zoneId) {
			this.zoneId = zoneId;
		}

		@Override
		public Tuple2<TimestampData, Long> toFlinkInternal(ZonedDateTime data) {
			if (data == null) {
				return Tuple2.of(null, 0L);
			}
			// The instant is re-expressed in zoneId and stored as a zone-less local date-time. For
			// example, 00:00 UTC with zoneId UTC+8 becomes local 08:00, whatever zone the SDK
			// value carried.
			return Tuple2.of(
					TimestampData.fromLocalDateTime(
							data.toInstant().atZone(zoneId).toLocalDateTime()),
					8L);
		}

		@Override
		public LocalDateTime toFlinkExternal(ZonedDateTime data) {
			return data == null ? null : data.toInstant().atZone(zoneId).toLocalDateTime();
		}

		@Override
		public ZonedDateTime toOdps(LocalDateTime data) {
			// The local date-time is read as wall-clock time in zoneId. ZonedDateTime shifts times
			// that fall in a daylight-saving gap forward.
			return data == null ? null : data.atZone(zoneId);
		}
	}

	class TimestampConverter implements OdpsDataConverter<TimestampData, LocalDateTime, Instant> {

		private final ZoneId zoneId;

		public TimestampConverter(ZoneId zoneId) {
			this.zoneId = zoneId;
		}

		@Override
		public Tuple2<TimestampData, Long> toFlinkInternal(Instant data) {
			if (data == null) {
				return Tuple2.of(null, 0L);
			}
			// Like DateTimeConverter, but the source is an absolute Instant. Nanosecond precision
			// is kept in TimestampData and the size is 12.
			return Tuple2.of(TimestampData.fromLocalDateTime(data.atZone(zoneId).toLocalDateTime()),
							 12L);
		}

		@Override
		public LocalDateTime toFlinkExternal(Instant data) {
			return data == null ? null : data.atZone(zoneId).toLocalDateTime();
		}

		@Override
		public Instant toOdps(LocalDateTime data) {
			// Inverse of toFlinkExternal: interprets the local time in zoneId to recover the
			// Instant.
			return data == null ? null : data.atZone(zoneId).toInstant();
		}
	}

	class ArrayConverter<I, E, O> implements
			OdpsDataConverter<ArrayData, E[], List<O>> {

		OdpsDataConverter<I, E, O> elementConverter;
		boolean isIdentical;

		public ArrayConverter(OdpsDataConverter<I, E, O> elementConverter) {
			this.elementConverter = elementConverter;
			// Decided once at construction; it lets both directions skip per-element calls when
			// elements pass through unchanged.
			this.isIdentical = elementConverter instanceof IdentityConverter;
		}

		@Override
		public Tuple2<ArrayData, Long> toFlinkInternal(List<O> data) {
			if (data == null) {
				return Tuple2.of(null, 0L);
			}
			// Fast path: elements are copied into an Object[] unchanged, and only their sizes are
			// summed through dataSize.
			if (isIdentical) {
				long totalSize = 0L;
				for (O item: data) {
					totalSize += ((IdentityConverter) elementConverter).dataSize(item);
				}
				return Tuple2.of(new GenericArrayData(data.toArray()), totalSize);
			}
			// A one-slot array lets the lambda add to the running total, since lambdas cannot
			// assign captured locals.
			long[] totalSize = new long[1];
			// Tuple2.of evaluates its arguments left to right, so totalSize[0] is read only after
			// toArray has run the map over every element and finished the sum.
			return Tuple2.of(new GenericArrayData(data
												  .stream()
												  .map(e -> {
														   Tuple2<I, Long> item = elementConverter.toFlinkInternal(e);
														   totalSize[0] += item.f1;
														   return item.f0;
													   })
												  .toArray()),
							 totalSize[0]);
		}

		@Override
		public Tuple2<ArrayData, Long> toFlinkInternal(ArrayRecord record, String colName) {
			return toFlinkInternal(record.getArray(colName));
		}

		@Override
		public E[] toFlinkExternal(List<O> data) {
			if (data == null) {
				return null;
			}
			// Each element goes through the element converter's toFlinkExternal, and
			// Stream.toArray collects the results into an array.
			return (E[]) data.stream().map(e -> elementConverter.toFlinkExternal(e)).toArray();
		}

		@Override
		public E[] toFlinkExternal(ArrayRecord record, String colName) {
			return toFlinkExternal(record.getArray(colName));
		}

		@Override
		public List<O> toOdps(E[] data) {
			if (data == null) {
				return null;
			}
			if (isIdentical) {
				// Arrays.asList gives a fixed-size list view backed by the caller's array, so the
				// ODPS list and the Flink array share storage.
				return (List<O>) Arrays.asList(data);
			}
			return Arrays.stream(data).map(e -> elementConverter.toOdps(e)).collect(Collectors.toList());
		}
	}

	class MapConverter<KI, KE, KO, VI, VE, VO> implements
			OdpsDataConverter<MapData, Map<KE, VE>, Map<KO, VO>> {

		OdpsDataConverter<KI, KE, KO> keyConverter;
		OdpsDataConverter<VI, VE, VO> valueConverter;
		boolean isIdentical;

		public MapConverter(
				OdpsDataConverter<KI, KE, KO> keyConverter,
				OdpsDataConverter<VI, VE, VO> valueConverter) {
			this.keyConverter = keyConverter;
			this.valueConverter = valueConverter;
			// Both the key converter and the value converter must be identity converters to take
			// the pass-through paths.
			this.isIdentical =
					keyConverter instanceof IdentityConverter
							&& valueConverter instanceof IdentityConverter;
		}

		@Override
		public Tuple2<MapData, Long> toFlinkInternal(Map<KO, VO> data) {
			if (data == null) {
				return Tuple2.of(null, 0L);
			}
			long totalSize = 0L;
			if (isIdentical) {
				for (Map.Entry<KO, VO> entry : data.entrySet()) {
					totalSize += ((IdentityConverter) keyConverter).dataSize(entry.getKey());
					totalSize += ((IdentityConverter) valueConverter).dataSize(entry.getValue());
				}
				// The ODPS map itself is passed to GenericMapData unchanged; only the sizes of
				// keys and values are summed.
				return Tuple2.of(new GenericMapData(data), totalSize);
			}
			Map<KI, VI> internal = new HashMap<>();
			for (Map.Entry<KO, VO> entry : data.entrySet()) {
				Tuple2<KI, Long> key = keyConverter.toFlinkInternal(entry.getKey());
				Tuple2<VI, Long> value = valueConverter.toFlinkInternal(entry.getValue());
				totalSize += key.f1;
				totalSize += value.f1;

				// Keys are converted before insertion, so two ODPS keys that map to equal internal
				// keys keep only the later value, though both sizes were already added.
				internal.put(key.f0, value.f0);
			}
			return Tuple2.of(new GenericMapData(internal), totalSize);
		}

		@Override
		public Tuple2<MapData, Long> toFlinkInternal(ArrayRecord record, String colName) {
			return toFlinkInternal(record.getMap(colName));
		}

		@Override
		public Map<KE, VE> toFlinkExternal(Map<KO, VO> data) {
			if (data == null) {
				return null;
			}
			// A new HashMap is built even in the identity case, with each key and value passed
			// through its converter.
			Map<KE, VE> external = new HashMap<>();
			for (Map.Entry<KO, VO> entry : data.entrySet()) {
				external.put(keyConverter.toFlinkExternal(entry.getKey()),
							 valueConverter.toFlinkExternal(entry.getValue()));
			}
			return external;
		}

		@Override
		public Map<KE, VE> toFlinkExternal(ArrayRecord record, String colName) {
			return toFlinkExternal(record.getMap(colName));
		}

		@Override
		public Map<KO, VO> toOdps(Map<KE, VE> data) {
			if (data == null) {
				return null;
			}
			if (isIdentical) {
				// Returns the same map instance the caller passed in, with no copy.
				return (Map<KO, VO>) data;
			}
			Map<KO, VO> map = new HashMap<>();
			for (Map.Entry<KE, VE> entry : data.entrySet()) {
				map.put(keyConverter.toOdps(entry.getKey()), valueConverter.toOdps(entry.getValue()));
			}
			return map;
		}
	}

	/**
	 * fieldConverters is a raw list in field order, so each call on it is unchecked and relies on
	 * the factory having paired converter i with field i.
	 */
	class StructConverter implements OdpsDataConverter<RowData, Row, Struct> {

		SerializableOdpsTypeInfo.StructTypeInfo structTypeInfo;
		int fieldCount;
		List<OdpsDataConverter> fieldConverters;

		public StructConverter(
				SerializableOdpsTypeInfo.StructTypeInfo structTypeInfo,
				List<OdpsDataConverter> fieldConverters) {
			this.structTypeInfo = structTypeInfo;
			this.fieldCount = fieldConverters.size();
			this.fieldConverters = fieldConverters;
		}

		@Override
		public Tuple2<RowData, Long> toFlinkInternal(Struct data) {
			if (data == null) {
				return Tuple2.of(null, 0L);
			}
			// Throws IllegalStateException when the SDK struct's field count differs from the
			// number of converters, before any field is read.
			Preconditions.checkState(
					data.getFieldCount() == fieldCount,
					"Struct fields not matched, expect %s, got %s",
					fieldCount, data.getFieldCount());
			long totalSize = 0L;
			GenericRowData rowData = new GenericRowData(fieldCount);
			for (int i = 0; i < fieldCount; ++i) {
				// Each field's converter returns its value and size; the value lands at the same
				// index in the row, and the sizes add up to the struct total.
				Tuple2<?, Long> field = fieldConverters.get(i).toFlinkInternal(data.getFieldValue(i));
				rowData.setField(i, field.f0);
				totalSize += field.f1;
			}
			return Tuple2.of(rowData, totalSize);
		}

		@Override
		public Tuple2<RowData, Long> toFlinkInternal(ArrayRecord record, String colName) {
			return toFlinkInternal(record.getStruct(colName));
		}

		@Override
		public Row toFlinkExternal(Struct data) {
			if (data == null) {
				return null;
			}
			Preconditions.checkState(
					data.getFieldCount() == fieldCount,
					"Struct fields not matched, expect %s, got %s",
					fieldCount, data.getFieldCount());
			// The Row is sized from the struct, which the check above has already tied to
			// fieldCount.
			Row row = new Row(data.getFieldCount());
			for (int i = 0; i < data.getFieldCount(); ++i) {
				row.setField(i, fieldConverters.get(i).toFlinkExternal(data.getFieldValue(i)));
			}
			return row;
		}

		@Override
		public Row toFlinkExternal(ArrayRecord record, String colName) {
			return toFlinkExternal(record.getStruct(colName));
		}

		@Override
		public Struct toOdps(Row data) {
			if (data == null) {
				return null;
			}
			// The arity check guards the loop below, which indexes the row up to fieldCount.
			Preconditions.checkState(
					data.getArity() == fieldCount,
					"Row fields not matched, expect %s, got %s",
					fieldCount, data.getArity());
			List<Object> values = new ArrayList<>(fieldCount);
			for (int i = 0; i < fieldCount; ++i) {
				values.add(fieldConverters.get(i).toOdps(data.getField(i)));
			}
			// Values are listed in field order and paired with the struct's SDK type info to build
			// the ODPS struct.
			return new SimpleStruct(structTypeInfo.toTypeInfo(), values);
		}
	}
}
