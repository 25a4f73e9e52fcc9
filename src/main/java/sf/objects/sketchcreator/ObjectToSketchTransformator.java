/*
 * Abstract base that turns data objects into bit sketches from a pivot array and a distance
 * function, and learns which sketch bits to keep. Sample objects are first processed in parallel
 * batches into inverted sketches, one per bit index, which are filtered by balance, thinned by a
 * greedy selector and then searched by a genetic heuristic for low-correlated bits that subclasses
 * keep through removeCorrelatedBits. transformAllObjectsToSketchesComplete repeats the selection
 * for each requested sketch length, writes pivot pairs to CSV and rewrites a source file with
 * sketches added, restoring the pivots after each length. sampleObjectNumber is set by
 * createInvertedSketches and read by the selectors, so inverted sketches must be built (or taken
 * from the static cache) before any bit selection.
 */
package sf.objects.sketchcreator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import main.tools.Tools;

import messif.data.DataObject;
import messif.distance.DistanceFunc;
import messif.utility.json.JSONException;
import messif.utility.json.JSONWriter;

import sf.objects.impl.Sketch;
import sf.objects.sketchcreator.impl.GenHyperplane;
import sf.pivotAnalyzer.uncorrelatedSelector.InvertedSketchesCorrelationCounter;
import sf.pivotAnalyzer.uncorrelatedSelectorImpl.GeneticHeuristicCorrelationSubsetSearch;
import sf.pivotAnalyzer.uncorrelatedSelectorImpl.GreedyHeuristicLowCorrelatedSubsetSelector;

public abstract class ObjectToSketchTransformator implements Serializable {
	public static final long serialVersionUID = 836012244806410000L;

	/**
	 * Number of worker slots in createInvertedSketches; at most this many batch threads run before
	 * all are joined.
	 */
	public static final Integer PARALELISM = 16;

	/**
	 * Half-width of the accepted balance window, as a fraction of the sample size, used in
	 * filterBalancedSketches.
	 */
	public static final Float BALANCE_TOLERATION = 0.05f;

	protected ExecutorService threadPool = null;

	/**
	 * Field of a data object holding its map of cached distances, read in addSketchDataObject and
	 * handed to transform.
	 */
	public static final String DISTS_MAP_FIELD = "dists";

	protected final DistanceFunc distanceFunc;

	/**
	 * Not final: each sketch length in transformAllObjectsToSketchesComplete starts from a copy
	 * taken before selection, and the array is reassigned from that copy afterwards.
	 */
	protected DataObject[] pivots;

	/**
	 * Count of sample objects gathered from the worker threads; the correlation selectors receive
	 * it together with the inverted sketches.
	 */
	private int sampleObjectNumber = 0;

	public ObjectToSketchTransformator(DistanceFunc distanceFunc,
			DataObject[] pivots) {
		this.pivots = pivots;
		this.distanceFunc = distanceFunc;
	}

	public ObjectToSketchTransformator(DistanceFunc distanceFunc,
			String pivotFile, int pivotCount) {
		// Loads pivotCount objects from pivotFile through Tools as the pivot array.
		this.pivots = Tools.getObjectsArray(pivotFile, pivotCount);
		this.distanceFunc = distanceFunc;
	}

	/**
	 * Only restores the default serialized fields; nothing else is rebuilt after deserialization.
	 */
	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		in.defaultReadObject();
	}

	public void removeCorrelatedBits(int finalBitsNumber, String sampleSetFile,
			boolean absoluteValues) {
		// A target correlation of 0 is passed on to the genetic search.
		removeCorrelatedBits(finalBitsNumber, sampleSetFile, 0, absoluteValues);
	}

	public DistanceFunc getDistanceFunc() {
		return distanceFunc;
	}

	/**
	 * Reads the sample from a file, builds inverted sketches, picks finalBitsNumber bits and lets
	 * the subclass keep only those; an IllegalArgumentException is logged and not rethrown.
	 */
	public void removeCorrelatedBits(int finalBitsNumber, String sampleSetFile,
			float correlationToAchieve, boolean absoluteValues) {
		try {
			Iterator<DataObject> sampleSet = Tools.getIterator(sampleSetFile);
			int[] uncorrelatedBits = getUncorrelatedBits(finalBitsNumber,
					sampleSet, correlationToAchieve, absoluteValues);

			removeCorrelatedBits(uncorrelatedBits);
		} catch (IllegalArgumentException ex) {
			Logger.getLogger(GenHyperplane.class.getName()).log(Level.SEVERE,
					null, ex);
		}
	}

	/**
	 * Creates inverted sketches from the sample set, processing it in batches
	 * by parallel threads.
	 */
	public List<Sketch> createInvertedSketches(Iterator<DataObject> sampleSet) {
		try {
			List<Sketch> ret = new ArrayList<>();

			// One empty sketch per bit index is created up front, its locator set to the index as
			// a string; transformIndexesOfUncorrelated later parses that locator back into a bit
			// number.
			int invertedSketchesCount = getInvertedSketchesCount();
			
			for (int i = 0; i < invertedSketchesCount; i++) {
				ret.add(new Sketch(Integer.toString(i), 0));
			}

			int threadId = 0;
			
			InvertedSketchesCreatorThread[] threads = new InvertedSketchesCreatorThread[PARALELISM];

			// Reset so that repeated calls count only the current sample.
			sampleObjectNumber = 0;
			
			// Position of the current batch's first object within the whole sample, passed to each
			// thread with its batch.
			int firstObject = 0;
			
			while (sampleSet.hasNext()) {
				// Batches hold up to 500 objects; the last one may be smaller.
				List<DataObject> batch = Tools.getObjectsByIterator(sampleSet, 500);

				// Slots are reused cyclically: batch 16 goes to slot 0, batch 17 to slot 1.
				int threadIdx = threadId % PARALELISM;

				threads[threadIdx] = new InvertedSketchesCreatorThread(batch, threadId, ret, this, firstObject);
				threads[threadIdx].start();

				firstObject += batch.size();
				// After the last slot is started, all PARALELISM threads are joined and counted
				// before any slot is overwritten, so batches 0 to 15 finish before batch 16
				// starts.
				if (threadIdx == PARALELISM - 1) {
					for( int i = 0; i < PARALELISM; i++){
						threads[i].join();
						sampleObjectNumber += threads[i].getAndResetSampleObjectNumber();
					}
				}
				threadId++;
			}
			
			// wait for the remaining threads and collect their sample object counts
			
			for (int i = 0; i < PARALELISM; i++) {
				// Slots stay null when fewer than PARALELISM batches were read; with an empty
				// sample no thread exists and the count stays 0.
				if (threads[i] != null) {
					threads[i].join();
					sampleObjectNumber += threads[i].getAndResetSampleObjectNumber();
				}
			}
			
			Logger.getLogger(GenHyperplane.class.getName()).log(Level.INFO,
					"Inverted sketches Processed (sample objects count {0})",
					new Object[]{sampleObjectNumber});

			return ret;
		} catch (InterruptedException ex) {
			Logger.getLogger(ObjectToSketchTransformator.class
					.getName()).log(Level.SEVERE, null, ex);
			// Returns null on interrupt, with the interrupt kept; threads still running are not joined.
			Thread.currentThread().interrupt();
			return null;
		}
	}

	private int[] getUncorrelatedBits(int tuplesLength, int finalBitsNumber,
			Iterator<DataObject> sampleSet, float correlationToAchieve,
			boolean absoluteValues) {
		// Returns null when pivots exist and the requested bit count is not below their number.
		if (pivots != null && finalBitsNumber >= pivots.length) {
			return null;
		}

		List<Sketch> invertedSketches = createInvertedSketches(sampleSet);

		return getUncorrelatedBits(tuplesLength, finalBitsNumber,
				invertedSketches, correlationToAchieve, absoluteValues);
	}

	private int[] getUncorrelatedBits(int tuplesLength, int finalBitsNumber,
			List<Sketch> invertedSketches, float correlationToAchieve,
			boolean absoluteValues) {
		// The genetic search works on the given inverted sketches with the sample count from the
		// last createInvertedSketches call or from the cache.
		InvertedSketchesCorrelationCounter correlationCounter
				= new GeneticHeuristicCorrelationSubsetSearch(invertedSketches, sampleObjectNumber, correlationToAchieve);

		return correlationCounter.getIndexesOfLowCorrelatedPivots(tuplesLength,
				finalBitsNumber, absoluteValues);
	}

	private int[] getUncorrelatedBits(int finalBitsNumber,
			List<Sketch> invertedSketches, float correlationToAchieve,
			boolean absoluteValues) {

		InvertedSketchesCorrelationCounter correlationCounter
				= new GeneticHeuristicCorrelationSubsetSearch(invertedSketches, sampleObjectNumber, correlationToAchieve);

		// Tuple length is fixed at 1 here, unlike the overload above that passes tuplesLength
		// through.
		return correlationCounter.getIndexesOfLowCorrelatedPivots(1,
				finalBitsNumber, absoluteValues);
	}

	protected int[] getUncorrelatedBits(int finalBitsNumber,
			Iterator<DataObject> sampleSet, float correlationToAchieve,
			boolean absoluteValues) {
		return getUncorrelatedBits(1, finalBitsNumber, sampleSet,
				correlationToAchieve, absoluteValues);
	}

	public int getSampleObjectNumber() {
		return sampleObjectNumber;
	}

	/**
	 * Transforms one object to the {@link Sketch}.
	 *
	 * @param objectToTransform
	 * @param optionalInMemoryStorage If not null contains information from
	 * previous calculations.
	 */
	public abstract Sketch transform(DataObject objectToTransform,
			Map<String, Float> optionalInMemoryStorage);

	public Sketch transform(DataObject objectToTransform) {
		// No distance cache is supplied.
		return transform(objectToTransform, null);
	}

	public abstract void transformToInvertedFile(DataObject objectToTransform,
			List<Sketch> invertedSketches, int sketchLength);

	public abstract void removeCorrelatedBits(int[] uncorrelatedBits);

	public abstract int getInvertedSketchesCount();

	public int getSketchLength() {
		// The default sketch length equals the number of inverted sketches; addSketchToDataObject
		// uses it to name the output field.
		return getInvertedSketchesCount(); //by default
	}

	/**
	 *
	 * @param dirSource path for rewriting sketches
	 * @param csvFolder folder where to store pairs of pivots<br> for each
	 * sketch size one file
	 * @param sampleObjects for learning the sketch extractor
	 * @param balance from interval <0,1>
	 * @param sketchLengths lenghts of extracted sketches
	 */
	public void transformAllObjectsToSketchesComplete(String dirSource,
			String csvFolder, List<DataObject> sampleObjects, float balance, int[] sketchLengths, int maxNumberOfBalancedForGeneticHeuristic) {
		transformAllObjectsToSketchesComplete(dirSource, csvFolder, sampleObjects, balance, sketchLengths, maxNumberOfBalancedForGeneticHeuristic, 0.0f);
	}
	/**
	 * Static cache shared by all instances: once set, later calls reuse these inverted sketches
	 * whatever sample they are given.
	 */
	private static List<Sketch> invertedSketchesPrecomputed = null;
	/**
	 * Sample count stored with the cached inverted sketches and restored together with them.
	 */
	private static int lastSampleObjectNumber = 0;

	public void transformAllObjectsToSketchesComplete(String dirSource,
			String csvFolder, List<DataObject> sampleObjects, float balance,
			int[] sketchLengths, int maxNumberOfBalancedForGeneticHeuristic, float correlationToAchieve) {
		// Balance must lie in [0, 1]; the endpoints 0 and 1 later disable balance filtering.
		if (balance < 0 || balance > 1) {
			throw new IllegalArgumentException(
					"Set balanced from range (0, 1).");
		}

		List<Sketch> invertedSketches;

		if (invertedSketchesPrecomputed == null) {
			invertedSketches = createInvertedSketches(sampleObjects.iterator());
			// A copy is cached so changes to the working list do not alter the cache.
			invertedSketchesPrecomputed = new ArrayList<>(invertedSketches);
			lastSampleObjectNumber = sampleObjectNumber;
		} else {
			Logger.getLogger(ObjectToSketchTransformator.class.getName()).log(Level.WARNING, "Taking cached inverted sketches instead of their recomputation. Be sure that it is correct. Number of inverted sketches is {0}", new Object[]{invertedSketchesPrecomputed.size()});
			invertedSketches = new ArrayList<>(invertedSketchesPrecomputed);
			sampleObjectNumber = lastSampleObjectNumber;
		}

		// Balance is judged against sampleObjects.size(), while the correlation selectors use
		// sampleObjectNumber.
		invertedSketches = filterBalancedSketches(invertedSketches, balance,
				sampleObjects.size(), maxNumberOfBalancedForGeneticHeuristic);

		
		// When more balanced bits remain than the limit, a greedy selector first cuts them to that
		// limit; the absolute-values flag is true only for a balance of exactly 0.5.
		if (invertedSketches.size() > maxNumberOfBalancedForGeneticHeuristic) {
			GreedyHeuristicLowCorrelatedSubsetSelector selector = new GreedyHeuristicLowCorrelatedSubsetSelector(invertedSketches, sampleObjectNumber, 0.0f);

			int[] indexes = selector.getIndexesOfLowCorrelatedPivots(maxNumberOfBalancedForGeneticHeuristic, balance == 0.5f);
			invertedSketches= Tools.filterList(invertedSketches, indexes);
		}

		// Selection changes the pivot array, so a backup lets each sketch length start from the
		// same pivots.
		DataObject[] pivotsBackup = Tools.copyArray(pivots);

		for (int sketchLength : sketchLengths) {
			Logger.getLogger(ObjectToSketchTransformator.class.getName()).log(Level.INFO, "\n\nStarting learning of sketches of length {0} bits.", new Object[]{sketchLength});

			String destPath = deriveResultPath(dirSource, sketchLength, balance);

			// The returned indexes refer to positions in the filtered list, not to original bit
			// numbers.
			int[] uncorrelatedBits = getUncorrelatedBits(sketchLength, invertedSketches
					, correlationToAchieve, balance == 0.5f);
			// Maps list positions back to original bit numbers through the locator strings set in
			// createInvertedSketches.
			uncorrelatedBits = transformIndexesOfUncorrelated(uncorrelatedBits, invertedSketches);

			removeCorrelatedBits(uncorrelatedBits);

			try {
				
				// One file per sketch length, e.g. 64_pairs.csv in csvFolder; if it cannot be
				// created the error is logged and the objects are still rewritten.
				PrintStream printStream = new PrintStream(new File(csvFolder, sketchLength + "_pairs.csv"));
				
				Tools.printAsPairs(pivots, printStream);

				printStream.flush();
				printStream.close();
			} catch (FileNotFoundException ex) {
				Logger.getLogger(ObjectToSketchTransformator.class.getName()).log(Level.SEVERE, null, ex);
			}

			// Does nothing when dirSource is null, since deriveResultPath then also returned null.
			addSketchesToObjects(dirSource, destPath);

			pivots = Tools.copyArray(pivotsBackup);
		}
	}

	public void addSketchesToObjects(String dirSource, String destPath) {
		// Both a null source and a null destination make this a no-op.
		if (dirSource == null) {
			return;
		}

		Iterator<DataObject> dataObjects = Tools.getIterator(dirSource);

		if (destPath != null) {
			// The writer is closed by try-with-resources even when writing fails; errors are
			// logged, and objects already written stay in the file.
			try (JSONWriter jsonWriter = new JSONWriter(new PrintStream(destPath))) {
				int i = 0;

				while (dataObjects.hasNext()) {
					// Logs progress at 0 and then every 10000 objects.
					if (i % 10000 == 0) {
						Logger.getLogger(ObjectToSketchTransformator.class.getName()).log(Level.INFO, "Adding sketches to objects. Processed {0} objects.", new Object[]{i});
					}
					DataObject next = dataObjects.next();
					// The same object is both transformed and extended with its sketch, so its own
					// cached distances are used.
					next = addSketchToDataObject(next, next);
					jsonWriter.write(next);
					i++;
				}
				jsonWriter.flush();
			} catch (JSONException | IOException ex) {
				Logger.getLogger(ObjectToSketchTransformator.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}

	private List<Sketch> filterBalancedSketches(List<Sketch> allInvertedSketches, float balance, int sampleObjectCounts,
			int balancedBitsCount) {
		List<Sketch> ret = new ArrayList<>();

		// For balance 0 or 1 the input list is returned as is, with no bits switched.
		if (balance == 0 || balance == 1) {
			Logger.getLogger(ObjectToSketchTransformator.class.getName()).log(Level.INFO, "All {0} bits are used (ignoring their balance).", new Object[]{allInvertedSketches.size()});
			return allInvertedSketches;
		}

		// Example: balance 0.3 and 1000 samples give a window of about 250 to 350 set bits; float
		// rounding and the int cast can move a bound by one.
		int min = (int) ((balance - BALANCE_TOLERATION) * sampleObjectCounts);
		int max = (int) ((balance + BALANCE_TOLERATION) * sampleObjectCounts);

		for (int i = 0; i < allInvertedSketches.size(); i++) {
			Sketch invertedSketch = allInvertedSketches.get(i);

			int card = invertedSketch.getCardinality();

			if (card <= max && card >= min) {
				ret.add(invertedSketch);
			} else {
				// A bit set too often or too rarely can be balanced by inverting it: 700 of 1000
				// set gives 300 unset, which lies in the window above.
				int reversedCard = sampleObjectCounts - card;

				if (reversedCard <= max && reversedCard >= min) {
					// Only GenHyperplane can invert a bit here, by reordering the pivots of bit i;
					// any other subclass makes such a bit throw.
					if (!(this instanceof GenHyperplane)) {
						throw new RuntimeException("Need to switch pivots to set bit but stange ObjectToSketchTransformator provided.");
					}
					GenHyperplane tr = (GenHyperplane) this;

					tr.reorderPivotsToSwitchBits(i);
					ret.add(invertedSketch);
				}
			}
		}
		// Finding too few balanced bits is only logged; the shorter list is still returned.
		if (ret.size() < balancedBitsCount) {
			Logger.getLogger(ObjectToSketchTransformator.class.getName()).log(Level.WARNING, "Only {0} bits balanced up to {1} were found.", new Object[]{ret.size(), balance});
		} else {
			Logger.getLogger(ObjectToSketchTransformator.class.getName()).log(Level.INFO, "{0} bits balanced up to {1} were found. {2} will be selected.", new Object[]{ret.size(), balance, balancedBitsCount});
		}

		return ret;
	}

	/**
	 * Example: indexes [0, 2] over sketches with locators "5", "9", "12" yield [5, 12].
	 */
	private int[] transformIndexesOfUncorrelated(int[] uncorrelatedBits, List<Sketch> invertedSketches) {
		int[] ret = new int[uncorrelatedBits.length];

		for (int i = 0; i < uncorrelatedBits.length; i++) {
			int idx = uncorrelatedBits[i];
			ret[i] = Integer.parseInt(invertedSketches.get(idx).getLocatorURI());
		}

		return ret;
	}

	/**
	 * Transposes the sketches: bit i of sketch j becomes bit j of the
	 * returned sketch i.
	 ***/
	public static List<Sketch> tranformSketchesToInvertedSketches(List<Sketch> sketches) {
		List<Sketch> ret = new ArrayList<>();
		
		// The total of set bits is the stop condition: scanning continues over bit positions until
		// every set bit has been moved.
		long numberOfOnesCheckSum = 0;
		
		for(Sketch sk: sketches){
			numberOfOnesCheckSum += sk.getCardinality();
		}
		
		long setOnes = 0;
		
		int bitIdx = 0;
		
		// An empty list or one with no set bits ends at once with an empty result.
		while (setOnes != numberOfOnesCheckSum) {
			for (int i = 0; i < sketches.size(); i++) {
				if (sketches.get(i).getBitValue(bitIdx)) {
					// Pads with empty sketches so a column whose first set bit appears late still
					// gets its own position.
					while (ret.size() <= bitIdx) {
						ret.add(new Sketch(0));
					}
					// Example: sketches 101 and 011 hold 4 ones; column 0 gets bit 0, column 1
					// gets bit 1 and column 2 gets bits 0 and 1.
					ret.get(bitIdx).setBitValuePositive(i);
					setOnes++;
				}
			}
			bitIdx++;
		}
		
		return ret;
	}

	public DataObject addSketchToDataObject(DataObject objWhereAdd,
			DataObject objToTransform) {
		return addSketchDataObject(objWhereAdd, objToTransform, false);
	}

	public DataObject addSketchDataObject(DataObject objWhereAdd,
			DataObject objToTransform, boolean inParallel) {
		// Uses the object's stored distance map, or a new empty map when the field is absent, as
		// the distance cache for the transform.
		ConcurrentMap<String, Float> mapOfDistances = objWhereAdd.getField(
				DISTS_MAP_FIELD, ConcurrentMap.class,
				new ConcurrentHashMap<String, Float>());

		Sketch sketch;
		if (inParallel) {
			sketch = transformInParallel(objToTransform, mapOfDistances);
		} else {
			sketch = transform(objToTransform, mapOfDistances);
		}

		return addSketchToDataObject(objWhereAdd, sketch);
	}

	private DataObject addSketchToDataObject(DataObject objWhereAdd, Sketch sketch) {
		// Field name is built from the sketch length, e.g. sk64_long for 64 bits.
		String skName = "sk" + getSketchLength() + "_long";
		objWhereAdd = DataObject.addField(objWhereAdd, skName, sketch.getAsLongArray());
		return objWhereAdd;
	}

	public Sketch transformInParallel(DataObject obj) {
		// A fresh concurrent map serves as an empty distance cache for the parallel transform.
		return transformInParallel(obj, new ConcurrentHashMap<String, Float>());
	}

	public abstract Sketch transformInParallel(DataObject objectToTransform,
			Map<String, Float> optionalInMemoryStorage);

	private String deriveResultPath(String dirSource, int sketchLength, float balance) {
		if (dirSource == null) {
			return null;
		}

		File source = new File(dirSource);

		String newName = source.getName();

		// Balance as a whole percentage, e.g. 0.5 becomes 50; it appears only in names without an
		// extension.
		int balanceInt = (int) (balance * 100);

		if (newName.contains(".")) {
			// With an extension only the length is added: data.json with 64 bits becomes
			// data_sk64b.json.
			newName = newName.substring(0, newName.lastIndexOf(".")) + "_sk" + sketchLength + "b" + ".json";
		} else {
			// Without an extension the balance is included: data with balance 0.5 and 64 bits
			// becomes data_50_sk64b.json.
			newName += "_" + balanceInt + "_sk" + sketchLength + "b" + ".json";
		}

		// The result stays in the source file's directory.
		return new File(source.getParent(), newName).getAbsolutePath();
	}
}
