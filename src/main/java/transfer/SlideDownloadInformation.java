package transfer;

//contains the information about the download of a file that is used to download a slide
public class SlideDownloadInformation {
	/**
	 * Fields are package-private, so code in this package may bypass the setters.
	 */
	double CalculatedProgressCurrentSlide = 0.0;
	long TotalBytesReadCurrentSlide = 0;
	
	public double getCalculatedProgressCurrentSlide() {
		return CalculatedProgressCurrentSlide;
	}
	public void setCalculatedProgressCurrentSlide(double calculatedProgressCurrentSlide) {
		CalculatedProgressCurrentSlide = calculatedProgressCurrentSlide;
	}
	public long getTotalBytesReadCurrentSlide() {
		return TotalBytesReadCurrentSlide;
	}
	public void setTotalBytesReadCurrentSlide(long totalBytesReadCurrentSlide) {
		TotalBytesReadCurrentSlide = totalBytesReadCurrentSlide;
	}

}
