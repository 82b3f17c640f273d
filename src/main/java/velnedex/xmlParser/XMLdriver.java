package velnedex.xmlParser;

public class XMLdriver {

	public static void main(String[] args) {
		if(args.length != 4) {
			System.err.println("Usage: JUnitInstrumenter <first XML file to compare> <second XML file to compare> <output directory> <logging enabled>");
			return;
		}

		XMLdiff xDiff = new XMLdiff(args[0], // first XML file
				args[1], // second XML file
				args[2], // output directory
				Boolean.parseBoolean(args[3]) // logging enabled
		);

		xDiff.findDiff();
	}
}
