// Stands in for the part of the Hadoop launcher script (hadoop, beside it) that runs "hadoop jar JAR CLASS ARGS":
// runs CLASS's main with ARGS, after setting java.version, which HBase 0.98 cannot read from Java 17 (a -D option
// does not change it).
public class HadoopJar {

	public static void main(String[] args) throws Exception {
		System.setProperty("java.version", "1.8.0_392");
		// JAR is ignored, unlike hadoop jar, which loads CLASS from it, so CLASS must already be
		// on the class path.
		Class.forName(args[2]).getMethod("main", String[].class)
				.invoke(null, (Object) java.util.Arrays.copyOfRange(args, 3, args.length));
	}
}
